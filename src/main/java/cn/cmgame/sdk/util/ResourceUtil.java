/*
 * Looks up the host application's resources by name at run time instead of through generated R
 * constants. It uses the Resources object and package name captured by init. Each getXxxId method
 * asks Resources.getIdentifier for the matching resource type and returns 0 when init has not run
 * or the name is unknown. The text helpers build on these IDs. getStringText and getQuantityString
 * return the name wrapped in double exclamation marks when a lookup fails. getRString returns an
 * empty string for an unknown name, and getDrawable returns null.
 */
package cn.cmgame.sdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourceUtil {

    /**
     * Both fields stay null until init runs; every lookup checks resources before using either
     * one.
     */
    private static String packageName;
    private static Resources resources;
    
    /**
     * Resolves a plurals resource by name, then lets Android pick the form for count and fill in
     * formatArgs. For example, a missing name "items" gives "!!items!!".
     */
    public static String getQuantityString(String name, int count, Object[] formatArgs) {
        String ret;
        if (resources == null) {
            ret = "!!" + name + "!!";
        } else {
            int id = getPluralsId(name);
            if (id == 0)
                ret = "!!" + name + "!!";
            else
                ret = resources.getQuantityString(id, count, formatArgs);
        }
        return ret;
    }

    public static int getMenuId(String name) {
        if (resources == null)
            return 0;
        else
            return resources.getIdentifier(name, ResourceType.MENU, packageName);
    }

    public static int getAnimId(String name) {
        if (resources == null)
            return 0;
        else
            return resources.getIdentifier(name, ResourceType.ANIM, packageName);
    }

    public static int getColorId(String name) {
        if (resources == null)
            return 0;
        else
            return resources.getIdentifier(name, ResourceType.COLOR, packageName);
    }

    public static int getDrawableId(String name) {
        if (resources == null)
            return 0;
        else
            return resources.getIdentifier(name, ResourceType.DRAWABLE, packageName);
    }

    public static int getDimenId(String name) {
        if (resources == null)
            return 0;
        else
            return resources.getIdentifier(name, ResourceType.DIMEN, packageName);
    }

    public static int getLayoutId(String name) {
        if (resources == null)
            return 0;
        else
            return resources.getIdentifier(name, ResourceType.LAYOUT, packageName);
    }

    /**
     * Package-private; only getQuantityString uses it.
     */
    static int getPluralsId(String name) {
        if (resources == null)
            return 0;
        else
            return resources.getIdentifier(name, ResourceType.PLURALS, packageName);
    }

    public static int getIdId(String name) {
        if (resources == null)
            return 0;
        else
            return resources.getIdentifier(name, ResourceType.ID, packageName);
    }

    public static int getArrayId(String name) {
        if (resources == null)
            return 0;
        else
            return resources.getIdentifier(name, ResourceType.ARRAY, packageName);
    }

    public static int getStyleId(String name) {
        if (resources == null)
            return 0;
        else
            return resources.getIdentifier(name, ResourceType.STYLE, packageName);
    }

    public static int getXmlId(String name) {
        if (resources == null)
            return 0;
        else
            return resources.getIdentifier(name, ResourceType.XML, packageName);
    }


    /**
     * Unlike getRString, an unknown name still comes back as !!name!!, so a missing string shows
     * up as its marked name.
     */
    public static String getStringText(String name){
        String ret;
        if (resources == null) {
            ret = "!!" + name + "!!";
        } else {
            int id = getString(name);
            if (id == 0)
                ret = "!!" + name + "!!";
            else
                ret = resources.getString(id);
        }
        return ret;
    }

    public static Drawable getDrawable(String name){
        if (resources != null) {
            int id = getDrawableId(name);
            if (id != 0)
                return resources.getDrawable(id);
        }
        return null;
    }

    /**
     * Before init it returns !!name!!, but once init has run an unknown name gives an empty
     * string.
     */
    public static String getRString(String name) {
        String ret;
        if (resources == null) {
            ret = "!!" + name + "!!";
        } else {
            int id = getString(name);
            if (id == 0)
                ret = "";
            else
                ret = resources.getString(id);
        }
        return ret;
    }

    /**
     * Returns the string resource ID, not the text; getStringText and getRString turn it into
     * text.
     */
    public static int getString(String name) {
        if (resources == null)
            return 0;
        else
            return resources.getIdentifier(name, ResourceType.STRING, packageName);
    }

    /**
     * Must run before any lookup; calling it again replaces the captured Resources and package
     * name.
     */
    public static void init(Context context) {
        resources = context.getResources();
        packageName = context.getPackageName();
    }

    /**
     * Type names passed to getIdentifier; RAW has no lookup method in this class.
     */
    public static final class ResourceType {
        public static final String ANIM = "anim";
        public static final String COLOR = "color";
        public static final String DRAWABLE = "drawable";
        public static final String DIMEN = "dimen";
        public static final String ID = "id";
        public static final String LAYOUT = "layout";
        public static final String MENU = "menu";
        public static final String PLURALS = "plurals";
        public static final String STRING = "string";
        public static final String ARRAY = "array";
        public static final String STYLE = "style";
        public static final String XML = "xml";
        public static final String RAW = "raw";
    }
}
