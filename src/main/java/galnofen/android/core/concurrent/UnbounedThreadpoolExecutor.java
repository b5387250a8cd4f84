/*
 * Thread pool over an unbounded LinkedBlockingQueue that stores rejected tasks in a static list
 * shared by all instances. It resubmits them, oldest first, at the start of the next execute call.
 */
package galnofen.android.core.concurrent;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class UnbounedThreadpoolExecutor extends ThreadPoolExecutor implements RejectedExecutionHandler {
	private static final AtomicReference<ArrayList<Runnable>> rejectedList = new AtomicReference<ArrayList<Runnable>>(new ArrayList<Runnable>());
	
	public UnbounedThreadpoolExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new LinkedBlockingQueue<Runnable>());
		setRejectedExecutionHandler(this);
		// Starts one core thread at once so it is already waiting when the first task arrives.
		prestartCoreThread();
	}
	
	@Override
	public void execute(Runnable command) {
		// The size is read once, so tasks rejected again during this loop stay in the list for a
		// later call.
		for (int i = rejectedList.get().size(); i > 0; i--){
			super.execute(rejectedList.get().remove(0));
		}
		super.execute(command);
	}

	@Override
	public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
		rejectedList.get().add(runnable);	
	}
}
