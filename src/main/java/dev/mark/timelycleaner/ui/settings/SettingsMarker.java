/*
 * Empty package-private interface that declares no members.
 */
package dev.mark.timelycleaner.ui.settings;

interface SettingsMarker {
}
