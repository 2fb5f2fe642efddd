/**
 * Empty class; an instance serves as DoubleBuffer's lock and wait/notify monitor.
 */
public class Lock {
}
