package app.components;

import A7.c_2;
import A7.d_2;
import A7.i_2;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Wraps each named component factory so its creation runs inside a trace section.
 */
public class ComponentTracer implements i_2 {
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object runTraced(String name, c_2 component, d_2 context) {
        // The finally ends the section even when the factory throws, keeping begin and end calls
        // paired.
        try {
            n8.c_2.b(name);
            return component.h().a(context);
        } finally {
            n8.c_2.a();
        }
    }

    @Override
    public List<c_2<?>> a(ComponentRegistrar componentRegistrar) {
        List<c_2<?>> list = new ArrayList<>();
        Iterator iter = componentRegistrar.getComponents().iterator();
        while(iter.hasNext()) {
            c_2 component = (c_2<?>)iter.next();
            String name = component.i();
            // Components without a name are passed through unchanged.
            if(name != null) {
                // Captures the unwrapped component, because the variable is reassigned to the
                // wrapper next.
                c_2 original = component;
                component = component.t(r -> runTraced(name, original, r));
            }
            list.add(component);
        }
        return list;
    }
}
