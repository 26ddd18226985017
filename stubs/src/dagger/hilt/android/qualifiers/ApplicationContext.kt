// Stand-in for Hilt's @ApplicationContext qualifier (dagger.hilt.android.qualifiers): marks an
// injected Context as the application's. Hilt's AAR is not used here; the annotation only labels.
package dagger.hilt.android.qualifiers

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
annotation class ApplicationContext
