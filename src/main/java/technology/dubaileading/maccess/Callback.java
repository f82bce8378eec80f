package technology.dubaileading.maccess;

/**
 * Receives the result of a background request.
 */
interface Callback {
    /**
     * Receivers cast result to the type their task returns, and must allow for null.
     */
    void run(Object result);
}
