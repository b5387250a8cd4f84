/*
 * Class annotation kept at runtime, with a required version plus an optional preload flag and
 * ensureExist string.
 */
package galnofen.android.core.plugin.anotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Plugin {
    boolean preload() default false;

    String version();

    String ensureExist() default "";
}
