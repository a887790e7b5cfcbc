package io.realm.annotations

// Model field annotations, kept at run time; only PrimaryKey has an effect (createObject with a key, insertOrUpdate).

@Target(AnnotationTarget.FIELD) @Retention(AnnotationRetention.RUNTIME) annotation class PrimaryKey
@Target(AnnotationTarget.FIELD) @Retention(AnnotationRetention.RUNTIME) annotation class Ignore
@Target(AnnotationTarget.FIELD) @Retention(AnnotationRetention.RUNTIME) annotation class Index
@Target(AnnotationTarget.FIELD) @Retention(AnnotationRetention.RUNTIME) annotation class Required
