package agent;

import app.analytics.Module;

public final class ModuleValidator {
    private ModuleValidator() {
    }

    /**
     * True when the canonical name names a class that implements Module. Anonymous and local
     * classes have no canonical name. A nested class is found by turning the dots after its outer
     * class into '$'.
     */
    public static boolean isValidModule(String canonicalName) {
        for (String name = canonicalName; name != null; ) {
            try {
                // Loaded without initializing, so the class's static initializers do not run.
                return Module.class.isAssignableFrom(Class.forName(name, false, ModuleValidator.class.getClassLoader()));
            } catch (ClassNotFoundException e) {
                int dot = name.lastIndexOf('.');
                // "a.Outer.Inner" is tried as given, then as "a.Outer$Inner", then
                // "a$Outer$Inner"; with no dot left it gives false.
                name = dot < 0 ? null : name.substring(0, dot) + '$' + name.substring(dot + 1);
            }
        }
        return false;
    }
}
