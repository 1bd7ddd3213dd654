/*
 * Declares a nested callback that receives a Reporter together with the exception it reports.
 */
package capture;

interface Reporter {
    interface ErrorListener {
        void onError(Reporter reporter, Exception exception);
    }
}
