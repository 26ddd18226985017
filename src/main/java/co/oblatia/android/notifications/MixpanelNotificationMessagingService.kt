/*
 * Holds a lazily created BookRepository, built only on first access.
 */
package co.oblatia.android.notifications

import co.oblatia.android.repository.BookRepository

class MixpanelNotificationMessagingService {

    private val repository: BookRepository by lazy {
        BookRepository()
    }
}
