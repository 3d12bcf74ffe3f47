/*
 * Resolves themed resource IDs for views. The static resolveStyleId reads a view's style attribute
 * directly. The shared instance looks up styleable array resources that hold one resource ID per
 * theme and picks the entry at a theme index. Each array is read once from the application context
 * and then cached by resource ID. apply and release hand a themable object to the listener, if one
 * is set, when it binds or unbinds.
 */
package com.almetor.arcmenulibrary.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.almetor.arcmenulibrary.R;

public class ThemeResolver {

    /**
     * Returns the resource set for the v_styleId attribute after layout attributes, the default
     * style attribute and the default style resource are applied, or 0 when none sets it.
     */
    public static int resolveStyleId(
            Context context,
            AttributeSet attrs,
            int defStyle,
            int defStyleRes) {

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ThemableView, defStyle, defStyleRes);

        int styleId = a.getResourceId(R.styleable.ThemableView_v_styleId, 0);

        a.recycle();
        return styleId;
    }

    /**
     * Volatile, so the double-checked lock in getInstance never gives out a partly built instance
     * to another thread.
     */
    private static volatile ThemeResolver instance;

    private Context context;
    private int themeIndex;
    private ThemeListener listener;
    private SparseArray<int[]> idCache = new SparseArray<>();

    public static ThemeResolver getInstance(){
        if(instance == null){
            synchronized(ThemeResolver.class){
                if(instance == null){
                    instance = new ThemeResolver();
                }
            }
        }
        return instance;
    }

    /**
     * Sets the context the styleable arrays are read from; until then every lookup returns 0.
     */
    public void init(Context context){
        this.context = context.getApplicationContext();
    }

    /**
     * Each array entry is read as a resource ID, and an entry that is not one becomes 0.
     */
    private int[] loadResourceIds(Context context
            , int styleableRes){
        if(context == null) return null;
        TypedArray typedArray = context.getResources()
                .obtainTypedArray(styleableRes);
        int[] ids = new int[typedArray.length()];
        for(int i = 0; i < ids.length; i++){
            ids[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();
        return ids;
    }

    /**
     * A null result from loadResourceIds is cached as well, but get then returns null again, so
     * the load is retried on the next call.
     */
    private int[] getCachedIds(int styleableRes){
        if(idCache == null) return null;

        int[] ids = idCache.get(styleableRes);
        if(ids == null){
            ids = loadResourceIds(context, styleableRes);
            idCache.put(styleableRes, ids);
        }
        return ids;
    }

    public int getIdFor(int styleableRes){
        return getIdFor(styleableRes, themeIndex);
    }

    /**
     * themeIndex indexes the cached array directly, so an index at or past the array's length
     * throws instead of returning 0.
     */
    public int getIdFor(int styleableRes, int themeIndex){
        int[] themeCachedIds = getCachedIds(styleableRes);
        return themeCachedIds == null ? 0 : themeCachedIds[themeIndex];
    }

    /**
     * With no listener set, apply and release do nothing.
     */
    public void apply(Themable themable){
        if(listener != null) listener.onBind(themable);
    }

    public void release(Themable themable){
        if(listener != null) listener.onUnbind(themable);
    }

    public interface Themable{ }

    public interface ThemeListener{
        void onUnbind(Themable themable);

        void onBind(Themable themable);
    }

    public static class ThemeConfig{

    }
}
