/*
 * Gives the app one shared instance of each backend service interface, built by IRNetworkClient
 * the first time its property is read and then reused for the life of the process.
 */
package co.oblatia.android.network.service

import co.oblatia.android.network.IRNetworkClient

object IRServiceProvider {

    /**
     * Kotlin's default lazy is synchronized, so two threads reading a property at once still build
     * only one instance.
     */
    val appService: AppService by lazy { IRNetworkClient.getNetworkClient(AppService::class.java) }
    val discoverService: DiscoverService by lazy { IRNetworkClient.getNetworkClient(DiscoverService::class.java) }
    val bookService: BookService by lazy { IRNetworkClient.getNetworkClient(BookService::class.java) }
    val cardService: CardService by lazy { IRNetworkClient.getNetworkClient(CardService::class.java) }
    val searchService: SearchService by lazy { IRNetworkClient.getNetworkClient(SearchService::class.java) }
    /**
     * Built through getEMailClient, unlike feedBackEmailService, which implements the same
     * EmailService interface through getNetworkClient.
     */
    val emailService: EmailService by lazy { IRNetworkClient.getEMailClient(EmailService::class.java) }
    val feedBackEmailService: EmailService by lazy { IRNetworkClient.getNetworkClient(EmailService::class.java) }
    val cardsCommentsService: CardsCommentsService by lazy { IRNetworkClient.getNetworkClient(CardsCommentsService::class.java) }
    val userAccountService: UserAccountService by lazy { IRNetworkClient.getNetworkClient(UserAccountService::class.java) }
    val playListService: PlayListService by lazy { IRNetworkClient.getNetworkClient(PlayListService::class.java) }
}
