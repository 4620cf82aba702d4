package com.valrera.looklog

import com.valrera.looklog.data.AppDatabase
import com.valrera.looklog.viewmodels.SharedViewModelFactory

/**
 * Robolectric gives every test a new Application and data folder, but app-wide singletons live on in the JVM.
 * Tests call this in @After so the next test starts with an empty database and fresh view models.
 * The database is dropped, not closed (the app never closes it), so a write a finished test left running
 * lands in that test's own database instead of a closed pool.
 */
fun resetAppSingletons() {
    setStatic(AppDatabase::class.java, "INSTANCE", null)
    setStatic(SharedViewModelFactory::class.java, "instance", null)
    val dataStoreDelegate = staticField(Class.forName("com.valrera.looklog.ui.screens.PreferenceKeysKt"), "dataStore\$delegate")!!
    dataStoreDelegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(dataStoreDelegate, null)
}

private fun staticField(cls: Class<*>, name: String): Any? =
    cls.getDeclaredField(name).apply { isAccessible = true }.get(null)

private fun setStatic(cls: Class<*>, name: String, value: Any?) =
    cls.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
