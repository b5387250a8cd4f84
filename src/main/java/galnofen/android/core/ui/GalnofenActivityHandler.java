package galnofen.android.core.ui;

/**
 * Connects one request id with its GalnofenActivity and the metadata used to build it.
 */
public interface GalnofenActivityHandler {

    void onError();

    void onDismiss();

    void onClose();

    ActivityMetadata getActivityMetadata();

    GalnofenActivity getGalnofenActivity();

    void setGalnofenActivity(GalnofenActivity galnofenActivity);

    void setRequestId(String requestId);

    String getRequestId();
}
