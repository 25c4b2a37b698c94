package de.belsara.common_libs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Date;

/**
 * A plain container for a model's views. The work is done by a {@link Binder}, which finds the
 * child views in {@link Binder#initView(View)} and fills them in {@link Binder#bind(Object)}.
 */
public class ModelView extends FrameLayout {

    public ModelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Binds one model of type T to views found below a parent view. */
    public static abstract class Binder<T> {
        /** The model last bound; set by {@link #bind(Object)}. */
        public T currentObject;

        public T getCurrentObject() {
            return currentObject;
        }

        public abstract void initView(View parentView);

        public abstract void bind(T model);

        /** Copies edited values from the views back into the model. */
        public abstract void read(T model);

        protected void setValue(FieldView view, String value) {
            if (view != null) {
                view.setValue(value);
            }
        }

        protected void setValue(DateFieldView view, Date value) {
            if (view != null) {
                view.setValue(value);
            }
        }

        protected <V> void setValue(DynamicModelFieldView<V> view, V value) {
            if (view != null) {
                view.setValue(value);
            }
        }
    }
}
