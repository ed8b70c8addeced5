// Stand-in for LitePal's @Column (LitePal is served by no registry here): see LitePal.kt.
package org.litepal.annotation

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Column(
    val nullable: Boolean = true,
    val unique: Boolean = false,
    val defaultValue: String = "",
    val ignore: Boolean = false
)
