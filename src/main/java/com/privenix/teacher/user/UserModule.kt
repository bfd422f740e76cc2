/*
 * Registers the user feature's view models, use cases, data layer and repository in a Koin module.
 * View models and use cases are factories, so each request builds a new instance. Data sources and
 * the repository are singles. IUserRepository and ISettingsSpDataSource resolve to the
 * UserRepository and UserSettingsSpDataSource singles, so each interface and its class share one
 * instance.
 */
package com.privenix.teacher.user

import com.privenix.teacher.base.AutoRegisterTarget
import com.privenix.teacher.base.BaseModule
import com.privenix.teacher.data.ISettingsSpDataSource
import com.privenix.teacher.data.IUserRepository
import com.privenix.teacher.user.data.UserRepository
import com.privenix.teacher.user.data.UserService
import com.privenix.teacher.user.data.UserServiceDataSource
import com.privenix.teacher.user.data.UserSettingsSpDataSource
import com.privenix.teacher.user.data.UserSpDataSource
import com.privenix.teacher.user.page.login.LoginViewModel
import com.privenix.teacher.user.page.login.usecase.LogInUseCase
import com.privenix.teacher.user.page.login.usecase.RequestCodeUseCase
import com.privenix.teacher.user.page.statistic.StatisticViewModel
import com.privenix.teacher.user.page.statistic.usecase.LogOutUseCase
import org.koin.dsl.context.ModuleDefinition
import retrofit2.Retrofit

class UserModule : BaseModule(), AutoRegisterTarget {
    /**
     * Returns a lambda that runs with ModuleDefinition as receiver, where the factory and single
     * calls add definitions.
     */
    override fun ModuleDefinition.define(): ModuleDefinition.() -> Unit = {
        factory { LoginViewModel() }
        factory { StatisticViewModel() }

        factory { LogInUseCase(get(), get()) }
        factory { RequestCodeUseCase(get()) }
        factory { LogOutUseCase(get(), get()) }

        single<IUserRepository> { get<UserRepository>() }
        single<ISettingsSpDataSource> { get<UserSettingsSpDataSource>() }
        single { UserSettingsSpDataSource(get()) }
        single { UserSpDataSource(get()) }
        single {
            // Retrofit comes from the Koin graph, and create builds the UserService implementation
            // only once because this definition is single.
            val service = get<Retrofit>().create(UserService::class.java)
            UserServiceDataSource(service)
        }
        single { UserRepository(get(), get(), get()) }
    }
}
