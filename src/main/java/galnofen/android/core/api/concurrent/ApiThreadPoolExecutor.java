/*
 * Runs Api tasks on a pool whose work queue holds 10 entries, and keeps Apis that must run later
 * in a concurrent buffer. Rejected tasks and Apis handed back through doRetry land in that buffer.
 * A Timer started in the constructor fires every retryInterval milliseconds from time zero. On
 * each tick, while the work queue has room, it asks each buffered Api whether to run again and
 * resubmits it through execute. Any Runnable that is not an Api is logged and dropped.
 */
package galnofen.android.core.api.concurrent;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiRetryListener;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.util.Logger;

/**
 * A customized ThreadPoolExecutor that is specially designed to run Api request
 * thread. This class support retry when the pool is full, or any reject
 * execution is triggered. 
 */

public class ApiThreadPoolExecutor extends ThreadPoolExecutor implements RejectedExecutionHandler, ApiRetryListener {
	
	private ConcurrentLinkedQueue<Api> bufferedList = new ConcurrentLinkedQueue<Api>();
	private Timer timer = new Timer();
	private long retryInterval;
	private static Logger log = new Logger(ApiThreadPoolExecutor.class);
	
	public ApiThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, long retryInterval, TimeUnit units) { 
		// Once this 10-entry queue is full and the pool is at maximumPoolSize, execute triggers
		// rejectedExecution.
		super(corePoolSize, maximumPoolSize, keepAliveTime, units, new ArrayBlockingQueue<Runnable>(10));
		// Converted to milliseconds for Timer and for Api.retry; for example, 2 with
		// TimeUnit.SECONDS gives 2000. A zero interval makes scheduleAtFixedRate throw.
		this.retryInterval = units.toMillis(retryInterval);
		timer.scheduleAtFixedRate(new RetryTimer(), 0, this.retryInterval);
		setRejectedExecutionHandler(this);
	}
	
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
	}
	
	@Override
	public void execute(Runnable command) {
		try {
			Api api = (Api)command;
			// Registers this executor with the Api, so the Api can hand itself back through
			// doRetry, which puts it into the buffer.
			api.withListeners(this);
			super.execute(command);
		} catch(ClassCastException cce){
			log.e("ApiThreadPoolExecutor error, api submitted must be a class of Api", cce);
		}
	}

	@Override
	public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
		try {
			Api rejectedApi = (Api)runnable;
			// ConcurrentLinkedQueue.add returns true for any non-null element, so the log line
			// follows each buffered rejection.
			if(this.addToRetryQueue(rejectedApi)) {
				log.i("HTTP REJECTED %s but added back to the buffered list", runnable.toString());
			}
		} catch(ClassCastException cce) {
			log.e("HTTP IGNORE Runnable not a class of API ", cce);
		}
	}

	private boolean addToRetryQueue(Api api) {
		return this.bufferedList.add(api);
	}

	@Override
	public void doRetry(Api api) {
		this.addToRetryQueue(api);
	}
	
	private class RetryTimer extends TimerTask {
		@Override
		public void run() {
			// Capacity is checked once per tick. The loop may then resubmit more Apis than there
			// are free slots, and any that are rejected go back into the buffer.
			if (getQueue().remainingCapacity() > 0 
					&& bufferedList.size() > 0) {
				Iterator<Api> listIterator = bufferedList.iterator();
				while(listIterator.hasNext()) {
					Api runTask = listIterator.next();
					if(runTask != null) {
						try {
							// False keeps the Api buffered for the next tick; a GalnofenException
							// drops it and reports the failure.
							boolean retry = runTask.retry(retryInterval);
							if(retry) {
								// Removed before resubmitting so that a rejection, which re-adds
								// the Api to the buffer, does not leave it there twice.
								listIterator.remove();
								execute(runTask);
							}
						} catch (GalnofenException me) {
							listIterator.remove();
							runTask.failCallback(me);
						}
					}
				}
			}
		}
	}

}
