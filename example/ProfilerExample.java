/*
 * Runs a profiler end to end. It builds a profiler for one profiling group and starts it, then
 * keeps the CPU busy counting primes by trial division until a 7000 ms deadline passes. Finally it
 * stops the profiler and prints the prime total and whether the profiler still runs.
 */
import software.amazon.codeguruprofilerjavaagent.Profiler;

/**
 * Starts a profiler, works for a little longer than the 5 second reporting interval that the README sets, and stops.
 */
public class ProfilerExample {
    public static void main(final String[] args) {
        final Profiler profiler = Profiler.builder().profilingGroupName("ExampleGroup").build();
        profiler.start();
        final long end = System.currentTimeMillis() + 7000;
        long primes = 0;
        while (System.currentTimeMillis() < end) {
            primes += countPrimes(200_000);
        }
        profiler.stop();
        System.out.println("Counted " + primes + " primes; profiler running: " + profiler.isRunning());
    }

    private static int countPrimes(final int limit) {
        int count = 0;
        for (int n = 2; n < limit; n++) {
            if (isPrime(n)) {
                count++;
            }
        }
        return count;
    }

    private static boolean isPrime(final int n) {
        // Trial division up to the square root: 9 stops at divisor 3, while for 2 and 3 the loop
        // never runs and they count as prime.
        for (int divisor = 2; divisor * divisor <= n; divisor++) {
            if (n % divisor == 0) {
                return false;
            }
        }
        return true;
    }
}
