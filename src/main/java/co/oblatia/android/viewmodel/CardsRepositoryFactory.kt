/*
 * Acts as a no-argument factory that builds a new CardsRepository bound to the given Application
 * on every invoke.
 */
package co.oblatia.android.viewmodel

import android.app.Application

import co.oblatia.android.repository.CardsRepository

internal class CardsRepositoryFactory(
    private val application: Application
) : Function0<CardsRepository> {

    override fun invoke(): CardsRepository {
        return CardsRepository(application)
    }
}
