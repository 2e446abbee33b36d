/*
 * Wraps the components of a Firebase registrar so that building each named one runs inside a trace
 * section carrying its name. processRegistrar walks the registrar's components in order and swaps
 * each named component's factory for a lambda that calls runTraced. runTraced pushes the name,
 * runs the unwrapped factory and pops the trace. Components whose name is null are added
 * unchanged, so the returned list keeps the same order and size as the registrar's.
 */
package app.components;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrarProcessor;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.tracing.FirebaseTrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ComponentTracer implements ComponentRegistrarProcessor {
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object runTraced(String name, Component component, ComponentContainer context) {
        // The pop sits in finally so that a factory that throws still leaves pushes and pops
        // balanced.
        try {
            FirebaseTrace.pushTrace(name);
            return component.getFactory().create(context);
        } finally {
            FirebaseTrace.popTrace();
        }
    }

    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar componentRegistrar) {
        List<Component<?>> list = new ArrayList<>();
        Iterator iter = componentRegistrar.getComponents().iterator();
        while(iter.hasNext()) {
            Component component = (Component<?>)iter.next();
            String name = component.getName();
            if(name != null) {
                // An effectively final copy is needed because the lambda must call the unwrapped
                // factory, while component itself is reassigned on the next line.
                Component original = component;
                component = component.withFactory(r -> runTraced(name, original, r));
            }
            list.add(component);
        }
        return list;
    }
}
