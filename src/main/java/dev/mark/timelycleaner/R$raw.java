/*
 * Holds one constant integer resource identifier, named consentform, for raw resources.
 */
package dev.mark.timelycleaner;

public final class R$raw {
  public static final int consentform = 2131689472;
}
