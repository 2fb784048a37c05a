// Small replacement of xUtils (com.lidroid.xutils) written for this project: only what the app calls.
package com.lidroid.xutils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * Sets the @ViewInject fields of an object to the views with those ids and makes its @OnClick methods
 * (one View parameter) the click listeners of the views with those ids. The object's class and its
 * superclasses are read, up to the framework's own classes.
 */
public class ViewUtils {

	private ViewUtils() {
	}

	/** Views are looked up in the activity's content. */
	public static void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	/** Views are looked up under root (a fragment's or a list row's view). */
	public static void inject(Object holder, View root) {
		for (Class<?> c = holder.getClass(); c != null && !isFramework(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null)
					continue;
				View view = root.findViewById(inject.value());
				if (view == null)
					continue;
				try {
					field.setAccessible(true);
					field.set(holder, view);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
			for (Method method : c.getDeclaredMethods()) {
				OnClick onClick = method.getAnnotation(OnClick.class);
				if (onClick == null)
					continue;
				method.setAccessible(true);
				for (int id : onClick.value()) {
					View view = root.findViewById(id);
					if (view != null)
						view.setOnClickListener(new MethodClickListener(holder, method));
				}
			}
		}
	}

	private static boolean isFramework(Class<?> c) {
		String name = c.getName();
		return name.startsWith("android.") || name.startsWith("java.") || name.startsWith("javax.");
	}

	private static class MethodClickListener implements View.OnClickListener {
		private final Object holder;
		private final Method method;

		MethodClickListener(Object holder, Method method) {
			this.holder = holder;
			this.method = method;
		}

		@Override
		public void onClick(View v) {
			try {
				method.invoke(holder, v);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException)
					throw (RuntimeException) cause;
				if (cause instanceof Error)
					throw (Error) cause;
				throw new RuntimeException(cause);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
