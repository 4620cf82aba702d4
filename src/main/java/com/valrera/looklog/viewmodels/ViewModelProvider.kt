/*
 * Gives each Application a single instance of every view model kind it serves. Closet and timeline
 * come from SharedViewModelFactory; outfit, year summary, account and membership are built on
 * first request and then kept in maps keyed by the Application.
 */
package com.valrera.looklog.viewmodels

import android.app.Application
import java.util.WeakHashMap

/**
 * 应用级视图模型：每个 Application 一份，不放进导航返回栈条目的 ViewModelStore，所以条目出栈时不会被清除。
 * 衣橱与时间线的实例来自 SharedViewModelFactory，与 viewModel(factory = SharedViewModelFactory) 得到的是同一个。
 */
object ViewModelProvider {
    private val outfitViewModels = WeakHashMap<Application, OutfitViewModel>()
    private val yearSummaryViewModels = WeakHashMap<Application, YearSummaryViewModel>()

    fun getClosetViewModel(app: Application): ClosetViewModel =
        SharedViewModelFactory.getInstance(app).create(ClosetViewModel::class.java)

    fun getTimelineViewModel(app: Application): TimelineViewModel =
        SharedViewModelFactory.getInstance(app).create(TimelineViewModel::class.java)

    /**
     * getOrPut runs under the object's lock, so two threads asking at the same moment still get
     * one instance. Every getter here that reads or fills a map is marked the same way.
     */
    @Synchronized
    fun getOutfitViewModel(app: Application): OutfitViewModel = outfitViewModels.getOrPut(app) { OutfitViewModel(app) }

    @Synchronized
    fun getYearSummaryViewModel(app: Application): YearSummaryViewModel =
        yearSummaryViewModels.getOrPut(app) { YearSummaryViewModel(app) }

    private val accountViewModels = WeakHashMap<Application, AccountViewModel>()
    private val membershipViewModels = WeakHashMap<Application, MembershipViewModel>()

    @Synchronized
    fun getAccountViewModel(app: Application): AccountViewModel = accountViewModels.getOrPut(app) { AccountViewModel(app) }

    @Synchronized
    fun getMembershipViewModel(app: Application): MembershipViewModel =
        membershipViewModels.getOrPut(app) { MembershipViewModel(app) }
}
