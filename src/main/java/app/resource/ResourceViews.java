package app.resource;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

public class ResourceViews {
    /**
     * The activity's view whose resource of the given type has this name.
     */
    public static View findViewByName(Activity activity, Resources resources, String name, String type) {
        // getIdentifier gives 0 for an unknown name or type.
        return activity.findViewById(resources.getIdentifier(name, type, activity.getPackageName()));
    }
}
