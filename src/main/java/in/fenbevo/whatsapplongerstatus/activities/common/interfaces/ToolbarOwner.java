package in.fenbevo.whatsapplongerstatus.activities.common.interfaces;

/**
 * Marks a screen that sets its own toolbar as the action bar. Nothing is called on it.
 */
public interface ToolbarOwner {
}
