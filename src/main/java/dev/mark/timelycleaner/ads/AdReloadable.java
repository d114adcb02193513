/*
 * Declares an empty interface with no methods; AdController implements it.
 */
package dev.mark.timelycleaner.ads;

public interface AdReloadable {



}
