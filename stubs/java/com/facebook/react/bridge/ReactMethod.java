// Stand-in for React Native's com.facebook.react.bridge.ReactMethod (react-native is not served
// here): marks the module methods that JS may call; synchronous ones return their value to JS at once,
// the others answer (if at all) through a Callback argument.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
    boolean isBlockingSynchronousMethod() default false;
}
