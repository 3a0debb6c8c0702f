/*
 * A functional interface taking three arguments and returning one result.
 */
package software.amazon.codeguruprofilerjavaagent;

@FunctionalInterface
interface TriFunction<A, B, C, R> {
    R apply(A a, B b, C c);
}
