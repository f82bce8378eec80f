package technology.dubaileading.maccess.utils;

/**
 * Receives the outcome of a ServiceUtils request.
 */
public interface ServiceListener {
    /**
     * The reply body, decoded as UTF-8.
     */
    void onServiceResponse(String response);

    /**
     * The exception's toString for any failure, a non-200 status included.
     */
    void onServiceError(String msg);
}
