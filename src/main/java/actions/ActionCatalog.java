package actions;

import com.branonia.datamodel.ActionItem;

import java.util.ArrayList;

/**
 * The actions the floating panel and the gestures offer. The codes are what the service
 * dispatches on; each icon string names a drawable. Every call builds a new list, because the
 * adapters replace entries in the list they are given.
 */
public abstract class ActionCatalog {
    /**
     * An empty panel slot; the list adapters hide it.
     */
    public static ActionItem emptyItem = new ActionItem(0, "", "ic_action_empty");

    /**
     * Takes the place of an app item whose icon could not be loaded; -1 runs nothing.
     */
    public static ActionItem fallbackItem = new ActionItem(-1, "Unknown", "ic_help_white_24dp");

    /**
     * The floating panel's actions.
     */
    public static ArrayList<ActionItem> getAllActions() {
        ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem(1004, "Bluetooth", "ic_action_bluetooth"));
        actions.add(new ActionItem(1005, "Auto rotation", "ic_action_rotation"));
        actions.add(new ActionItem(1006, "Flashlight", "ic_action_flashlight"));
        actions.add(new ActionItem(1007, "Airplane mode", "ic_action_airplane"));
        actions.add(new ActionItem(1010, "Location", "ic_action_location"));
        actions.add(new ActionItem(1012, "Brightness", "ic_action_brightness", 0));
        actions.add(new ActionItem(1013, "Screen timeout", "ic_action_timeout"));
        actions.add(new ActionItem(1014, "Lock screen", "ic_action_lock"));
        actions.add(new ActionItem(1015, "Screenshot", "ic_action_screenshot"));
        actions.add(new ActionItem(1016, "Screen record", "ic_action_record"));
        return actions;
    }

    /**
     * What a gesture can run: opening the floating panel (999, the single-tap default), the
     * panel's actions, then none (-1), which clears a gesture.
     */
    public static ArrayList<ActionItem> getGestureActions() {
        ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem(999, "Open menu", "ic_action_panel"));
        actions.addAll(getAllActions());
        actions.add(new ActionItem(-1, "None", "ic_action_empty"));
        return actions;
    }
}
