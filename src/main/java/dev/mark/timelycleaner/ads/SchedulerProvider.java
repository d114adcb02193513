/*
 * Declares one method through which callers obtain an AdRequestScheduler.
 */
package dev.mark.timelycleaner.ads;

public interface SchedulerProvider {

    AdRequestScheduler getScheduler();

}
