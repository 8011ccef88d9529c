/*
 * Annotation of string values; without @Retention, reflection can't read it at run time.
 */
package bralazo.agent.feature;

public @interface Feature {
    String[] value();
}
