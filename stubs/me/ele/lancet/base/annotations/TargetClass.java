// Stand-in for Lancet's me.ele.lancet.base.annotations.TargetClass (AOP weaving annotation, not
// served by Maven Central). It only marks the hook; no weaving happens in this build.
package me.ele.lancet.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface TargetClass {
    String value();
}
