package bj.asin.bjeTokenDriver.windows;

/**
 * Opération vide
 */
final class EmptyRunnable implements Runnable {

    /**
     * No-op for places that need a Runnable but have nothing to run.
     */
    @Override
    public void run() {
        //No code
    }

}
