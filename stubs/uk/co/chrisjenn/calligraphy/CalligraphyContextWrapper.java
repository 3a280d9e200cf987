package uk.co.chrisjenn.calligraphy;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (own code, not the Calligraphy library) for Calligraphy's CalligraphyContextWrapper: a
 * ContextWrapper whose LayoutInflater gives every TextView it inflates the font asset named by the
 * view's font attribute, else the default one from CalligraphyConfig.initDefault.
 */
public class CalligraphyContextWrapper extends ContextWrapper {

    private static final String TAG = "Calligraphy";
    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.view."};
    private static final Map<String, Typeface> TYPEFACES = new HashMap<String, Typeface>();

    private LayoutInflater inflater;

    public CalligraphyContextWrapper(Context base) {
        super(base);
    }

    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
                inflater.setFactory2(new FontFactory());
            }
            return inflater;
        }
        return super.getSystemService(name);
    }

    /**
     * Creates each view itself so that it can set the font, except the tags that the activity's
     * own factory handles (fragment), which it leaves to the inflater.
     */
    private static class FontFactory implements LayoutInflater.Factory2 {

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            if (name.equals("fragment") || name.equals("androidx.fragment.app.FragmentContainerView")) {
                return null;
            }
            View view = createView(LayoutInflater.from(context), name, context, attrs);
            if (view instanceof TextView) {
                applyFont((TextView) view, context, attrs);
            }
            return view;
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            return onCreateView(null, name, context, attrs);
        }

        private View createView(LayoutInflater inflater, String name, Context context, AttributeSet attrs) {
            String[] prefixes = name.indexOf('.') != -1 ? new String[] {null} : PREFIXES;
            for (String prefix : prefixes) {
                try {
                    // the form with the view's own context exists from API 29
                    return Build.VERSION.SDK_INT >= 29
                            ? inflater.createView(context, name, prefix, attrs)
                            : inflater.createView(name, prefix, attrs);
                } catch (ClassNotFoundException e) {
                    // try the next package
                } catch (RuntimeException e) {
                    // left to the inflater, which reports the error
                    return null;
                }
            }
            return null;
        }

        private void applyFont(TextView view, Context context, AttributeSet attrs) {
            String path = null;
            if (CalligraphyConfig.attrId() != 0) {
                TypedArray a = context.obtainStyledAttributes(attrs, new int[] {CalligraphyConfig.attrId()});
                path = a.getString(0);
                a.recycle();
            }
            if (path == null) {
                path = CalligraphyConfig.fontPath();
            }
            if (path == null) {
                return;
            }
            Typeface typeface;
            synchronized (TYPEFACES) {
                typeface = TYPEFACES.get(path);
                if (typeface == null && !TYPEFACES.containsKey(path)) {
                    try {
                        typeface = Typeface.createFromAsset(context.getAssets(), path);
                    } catch (RuntimeException e) {
                        Log.w(TAG, "Can't create the font asset " + path, e);
                    }
                    TYPEFACES.put(path, typeface);
                }
            }
            if (typeface != null) {
                view.setTypeface(typeface);
            }
        }
    }
}
