/*
 * Abstract base for constraint entries that hold a target view id, a layout mode, an id name and a
 * map of custom attributes. Subclasses load themselves from XML attributes, apply themselves to a
 * map of spline sets, report their ids and clone themselves, while copyFrom and toFloat give them
 * shared helpers.
 */
package app.constraint;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.motion.widget.SplineSet;
import androidx.constraintlayout.widget.ConstraintAttribute;

import java.util.HashMap;
import java.util.HashSet;

public abstract class ConstraintBase {
    public HashMap<String, ConstraintAttribute> customAttributes;
    /**
     * Starts at -1 until a subclass or copyFrom sets it, as does layoutMode.
     */
    public int targetId = -1;
    public int layoutMode = -1;
    public String idName = null;

    public abstract void applyTo(HashMap<String, SplineSet> constraints);
    public abstract void load(Context context, AttributeSet attrs);
    public abstract void collectIds(HashSet<String> ids);


    public void collectValues(HashMap<String, Integer> values) {}

    @Override
    public abstract ConstraintBase clone();

    /**
     * Copies the four base fields and returns this, so a subclass clone can chain it. The
     * attribute map is assigned by reference, so both objects share one map.
     */
    public ConstraintBase copyFrom(ConstraintBase constraintBase) {
        targetId = constraintBase.targetId;
        layoutMode = constraintBase.layoutMode;
        idName = constraintBase.idName;
        customAttributes = constraintBase.customAttributes;
        return this;
    }

    /**
     * A Float is unboxed directly; any other Number goes through its string form, e.g. Integer 3
     * becomes "3" and then 3.0f.
     */
    public static float toFloat(Number value) {
        return (value instanceof Float) ? (Float) value : Float.parseFloat(value.toString());
    }
}
