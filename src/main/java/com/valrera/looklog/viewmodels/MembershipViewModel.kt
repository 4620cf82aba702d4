/*
 * Keeps the user's membership record and the list of price plans as state flows for the UI. It
 * reads and writes them through SharedPreferences and an HTTP server. Creating the view model
 * starts three IO coroutines: a local membership load, a server restore and a price-plan fetch.
 * The two membership jobs both write the same flow in no fixed order. activateMembership stores a
 * new record locally and can push it to the server, and syncMembershipWithUser chooses between
 * pushing and pulling. Price plans from the server are cached in preferences, and that cache is
 * read back when the request fails.
 */
package com.valrera.looklog.viewmodels

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valrera.looklog.LookLogApplication
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Extends AndroidViewModel so it can reach the application context for SharedPreferences, and so
 * its coroutines in viewModelScope are cancelled when the owner is cleared.
 */
class MembershipViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Current membership record. It is replaced as a whole by loadMembershipInfo,
     * fetchMembershipFromServer and activateMembership, each from an IO coroutine.
     */
    private val _membershipInfo = MutableStateFlow(MembershipInfo())
    val membershipInfo: StateFlow<MembershipInfo> = _membershipInfo.asStateFlow()
    
    // 同步状态
    enum class SyncStatus { Idle, Syncing, Success, Error }
    /**
     * Only syncMembershipToServer changes this, from Syncing to Success or Error; none of the code
     * here sets it back to Idle.
     */
    private val _syncStatus = MutableStateFlow(SyncStatus.Idle)
    val syncStatus: StateFlow<SyncStatus> = _syncStatus.asStateFlow()
    
    // 网络客户端
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    
    // 服务器URL
    val SERVER_URL = System.getProperty("looklog.server.url") ?: "http://203.0.113.10:3000"
    
    // 价格方案数据
    private val _pricePlans = MutableStateFlow<List<PricePlan>>(emptyList())
    /**
     * Empty until a server fetch or a cache load succeeds; each of those replaces the whole list.
     */
    val pricePlans: StateFlow<List<PricePlan>> = _pricePlans.asStateFlow()
    
    /**
     * Follows only the network request: when plans are loaded from the cache after a failure, this
     * stays at Error even though the list has plans.
     */
    private val _pricePlansLoadingState = MutableStateFlow(LoadingState.Idle)
    val pricePlansLoadingState: StateFlow<LoadingState> = _pricePlansLoadingState.asStateFlow()
    
    /**
     * Progress of the price-plan fetch: Idle before any fetch, Loading while the request runs,
     * then Success or Error.
     */
    enum class LoadingState {
        Idle, Loading, Success, Error
    }
    
    /**
     * The three calls each launch their own coroutine and return at once, so the local load and
     * the server restore race. Whichever finishes last decides the membership record the UI sees.
     */
    init {
        loadMembershipInfo()
        fetchMembershipFromServer() // 从服务器恢复
        fetchPricePlans()
    }
    
    /**
     * Rebuilds the membership record from membership_prefs, the same keys saveToLocalStorage and
     * activateMembership write.
     */
    private fun loadMembershipInfo() {
        viewModelScope.launch(Dispatchers.IO) {
            val application = getApplication<LookLogApplication>()
            val sharedPrefs = application.getSharedPreferences("membership_prefs", Context.MODE_PRIVATE)
            
            val isActive = sharedPrefs.getBoolean("is_member_active", false)
            val isPermanent = sharedPrefs.getBoolean("is_permanent_member", false)
            
            val expiryDateStr = sharedPrefs.getString("expiry_date", "")
            // An empty string means no expiry is stored, and the record then gets a null expiry;
            // saveToLocalStorage removes the key in that case, so a read returns the empty
            // default.
            val expiryDate = if (expiryDateStr?.isNotEmpty() == true) {
                LocalDate.parse(expiryDateStr, DateTimeFormatter.ISO_DATE)
            } else null
            
            val memberSinceStr = sharedPrefs.getString("member_since", "")
            // A missing start date falls back to today, but only in memory; nothing is written
            // back here.
            val memberSince = if (memberSinceStr?.isNotEmpty() == true) {
                LocalDate.parse(memberSinceStr, DateTimeFormatter.ISO_DATE)
            } else LocalDate.now()
            
            // 检查会员是否有效
            val isValid = isActive && (isPermanent || expiryDate?.isAfter(LocalDate.now()) == true)
            
            // isActive holds the computed validity, not the raw flag: a non-permanent member whose
            // expiry is today or earlier comes out inactive, because isAfter is strict. A
            // permanent member stays active with any expiry.
            _membershipInfo.value = MembershipInfo(
                isActive = isValid,
                isPermanent = isPermanent,
                expiryDate = expiryDate,
                memberSince = memberSince
            )
        }
    }
    
    // 同步会员信息到服务器
    fun syncMembershipToServer(): Boolean {
        var syncSuccess = false
        
        // Runs on Dispatchers.IO because execute() below blocks the thread until the server
        // answers.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // 更新状态为正在同步
                _syncStatus.value = SyncStatus.Syncing
                Log.d("MembershipSync", "开始同步会员信息到服务器")
                
                // 获取用户ID
                val userId = getUserId()
                // The ID is the account ID once logged in, otherwise the device UUID, so the same
                // record is saved under different keys before and after login.
                Log.d("MembershipSync", "使用用户ID: $userId 同步会员信息")
                
                // 准备数据
                val json = JSONObject().apply {
                    // Request shape: userId at top level and the record in a nested membershipInfo
                    // object, with both dates as ISO strings.
                    put("userId", userId)
                    put("membershipInfo", JSONObject().apply {
                        put("isActive", _membershipInfo.value.isActive)
                        put("isPermanent", _membershipInfo.value.isPermanent)
                        // A null expiry is passed to put, which leaves the expiryDate key out of
                        // the JSON.
                        put("expiryDate", _membershipInfo.value.expiryDate?.format(DateTimeFormatter.ISO_DATE))
                        put("memberSince", _membershipInfo.value.memberSince.format(DateTimeFormatter.ISO_DATE))
                    })
                }
                
                // 创建请求
                val requestBody = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                // POSTs the JSON body to /save-membership on SERVER_URL.
                val request = Request.Builder()
                    .url("$SERVER_URL/save-membership")
                    .post(requestBody)
                    .build()
                
                Log.d("MembershipSync", "发送会员信息到: $SERVER_URL/save-membership")
                Log.d("MembershipSync", "请求体: $json")
                
                // 发送请求
                client.newCall(request).execute().use { response ->
                    val code = response.code
                    // The body is read fully into a string so it can be logged; use closes the
                    // response after this block.
                    val body = response.body?.string() ?: ""
                    
                    Log.d("MembershipSync", "服务器响应码: $code, 响应内容: $body")
                    
                    // Success is judged by the HTTP status (2xx) alone; the response body is not
                    // parsed.
                    if (response.isSuccessful) {
                        _syncStatus.value = SyncStatus.Success
                        Log.d("MembershipSync", "会员信息同步成功")
                        syncSuccess = true
                    } else {
                        _syncStatus.value = SyncStatus.Error
                        Log.e("MembershipSync", "同步失败: $code, $body")
                    }
                }
            } catch (e: Exception) {
                // Network and I/O failures from execute(), and anything else thrown above, end in
                // the Error status rather than crashing the coroutine.
                _syncStatus.value = SyncStatus.Error
                Log.e("MembershipSync", "同步会员信息出错", e)
            }
        }
        
        return syncSuccess
    }
    
    // 立即同步：登录后 getUserId() 变为账号ID，本机有效会员保存到该账号下，否则从服务器恢复
    fun syncMembershipWithUser() {
        // Decides from the in-memory record, whose isActive already includes the expiry check when
        // it came from loadMembershipInfo. It pushes an active local record and otherwise pulls
        // from the server.
        if (_membershipInfo.value.isActive) syncMembershipToServer() else fetchMembershipFromServer()
    }

    // 从服务器获取会员信息
    fun fetchMembershipFromServer(): Boolean {
        var foundInServer = false
        
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d("MembershipRestore", "开始从服务器恢复会员信息")
                
                // 获取用户ID，优先使用账号ID
                val userId = getUserId()
                Log.d("MembershipRestore", "使用ID: $userId 查询会员信息")
                
                // The user ID is appended to the path as is, so the server looks up the record by
                // the same ID that syncMembershipToServer sends.
                val request = Request.Builder()
                    .url("$SERVER_URL/get-membership/$userId")
                    .get()
                    .build()
                
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val responseBody = response.body?.string()
                        if (responseBody != null) {
                            try {
                                Log.d("MembershipRestore", "服务器响应: $responseBody")
                                
                                val jsonResponse = JSONObject(responseBody)
                                // getBoolean throws if success is missing, as getJSONObject does
                                // if membership is missing; the inner catch below logs that and
                                // leaves the record unchanged.
                                if (jsonResponse.getBoolean("success")) {
                                    val membershipJson = jsonResponse.getJSONObject("membership")
                                    
                                    // 获取会员信息
                                    val isActive = membershipJson.optBoolean("isActive", false)
                                    val isPermanent = membershipJson.optBoolean("isPermanent", false)
                                    
                                    // 解析到期日期
                                    val expiryDateStr = membershipJson.optString("expiryDate", "")
                                    // Unlike loadMembershipInfo, the server's isActive is taken as
                                    // given here and not compared with the expiry date.
                                    val expiryDate = if (expiryDateStr.isNotEmpty()) {
                                        LocalDate.parse(expiryDateStr, DateTimeFormatter.ISO_DATE)
                                    } else null
                                    
                                    // 解析开通日期
                                    val memberSinceStr = membershipJson.optString("memberSince", "")
                                    val memberSince = if (memberSinceStr.isNotEmpty()) {
                                        LocalDate.parse(memberSinceStr, DateTimeFormatter.ISO_DATE)
                                    } else LocalDate.now()
                                    
                                    // Any success=true reply replaces the local record, even an
                                    // inactive one. The flow is set first because
                                    // saveToLocalStorage copies the record from the flow into
                                    // membership_prefs, so those two steps must keep their order.
                                    Log.d("MembershipRestore", "会员信息：活跃=$isActive, 永久=$isPermanent")
                                    
                                    // 如果用户是活跃会员，标记为找到
                                    if (isActive) {
                                        foundInServer = true
                                    }
                                    
                                    // 更新会员信息
                                    _membershipInfo.value = MembershipInfo(
                                        isActive = isActive,
                                        isPermanent = isPermanent,
                                        expiryDate = expiryDate,
                                        memberSince = memberSince
                                    )
                                    
                                    // 同时更新本地存储
                                    saveToLocalStorage()
                                    
                                    Log.d("MembershipRestore", "已从服务器获取会员信息并更新本地数据")
                                } else {
                                    Log.e("MembershipRestore", "服务器返回失败状态: success=false")
                                }
                            } catch (e: Exception) {
                                // Catches JSON errors and date-parse failures from this block, so
                                // a bad reply only logs and keeps the previous record.
                                Log.e("MembershipRestore", "解析服务器响应出错", e)
                            }
                        } else {
                            Log.e("MembershipRestore", "服务器返回空响应")
                        }
                    } else {
                        Log.e("MembershipRestore", "获取会员信息失败: ${response.code}")
                    }
                }
            } catch (e: Exception) {
                Log.e("MembershipRestore", "获取会员信息出错", e)
            }
        }
        
        return foundInServer
    }
    
    /**
     * Returns the logged-in account ID from account_prefs if it is non-empty. Otherwise it returns
     * a per-install UUID kept in app_prefs.
     */
    fun getUserId(): String {
        val application = getApplication<LookLogApplication>()
        
        // 首先尝试获取账号ID
        val accountPrefs = application.getSharedPreferences("account_prefs", Context.MODE_PRIVATE)
        val accountId = accountPrefs.getString("userId", null)
        
        if (!accountId.isNullOrEmpty()) {
            Log.d("MembershipViewModel", "使用账号ID: $accountId")
            return accountId
        }
        
        // 如果没有账号ID，使用设备ID
        val sharedPrefs = application.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        var uniqueDeviceId = sharedPrefs.getString("user_id", null)
        
        // Only a missing value triggers a new UUID, so after the first call the same device ID
        // comes back on every call.
        if (uniqueDeviceId == null) {
            uniqueDeviceId = UUID.randomUUID().toString()
            // apply() writes to disk in the background, but the in-memory preferences are updated
            // at once, so the next getString already sees the new ID.
            sharedPrefs.edit().putString("user_id", uniqueDeviceId).apply()
            Log.d("MembershipViewModel", "生成新设备ID: $uniqueDeviceId")
        } else {
            Log.d("MembershipViewModel", "使用现有设备ID: $uniqueDeviceId")
        }
        
        return uniqueDeviceId
    }
    
    // 保存会员信息到本地存储
    private fun saveToLocalStorage() {
        // Writes the four membership keys from the current flow value. It leaves plan_type, which
        // only activateMembership sets, untouched.
        val application = getApplication<LookLogApplication>()
        val sharedPrefs = application.getSharedPreferences(
            "membership_prefs", Context.MODE_PRIVATE
        )
        
        val editor = sharedPrefs.edit()
        editor.putBoolean("is_member_active", membershipInfo.value.isActive)
        editor.putBoolean("is_permanent_member", membershipInfo.value.isPermanent)
        // A null expiry removes the key instead of storing an empty value, so loadMembershipInfo
        // reads its empty default and restores a null expiry.
        membershipInfo.value.expiryDate?.let {
            editor.putString("expiry_date", it.format(DateTimeFormatter.ISO_DATE))
        } ?: editor.remove("expiry_date")
        editor.putString("member_since", membershipInfo.value.memberSince.format(DateTimeFormatter.ISO_DATE))
        editor.apply()
    }
    
    /**
     * Starts a new term counted from today, not from any existing expiry. For example,
     * durationMonths 12 gives an expiry one year ahead, and plusMonths moves the day to the
     * month's last valid day when needed. Any value of 0 or less makes a permanent member with an
     * expiry 100 years ahead.
     */
    fun activateMembership(plan: String, durationMonths: Int, syncToServer: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            // 计算预期过期日期
            val isPermanent = durationMonths <= 0
            val expiryDate = if (isPermanent) {
                // 设置为100年后，相当于永久会员
                LocalDate.now().plusYears(100)
            } else {
                LocalDate.now().plusMonths(durationMonths.toLong())
            }
            
            val application = getApplication<LookLogApplication>()
            val sharedPrefs = application.getSharedPreferences("membership_prefs", Context.MODE_PRIVATE)
            
            // 获取当前会员开通日期（如果有）
            val currentMemberSince = if (sharedPrefs.contains("member_since")) {
                val dateStr = sharedPrefs.getString("member_since", "")
                if (!dateStr.isNullOrEmpty()) {
                    LocalDate.parse(dateStr, DateTimeFormatter.ISO_DATE)
                } else {
                    LocalDate.now()
                }
            } else {
                LocalDate.now()
            }
            
            // 保存会员信息
            val editor = sharedPrefs.edit()
            editor.putBoolean("is_member_active", true)
            editor.putBoolean("is_permanent_member", isPermanent)
            editor.putString("expiry_date", expiryDate.format(DateTimeFormatter.ISO_DATE))
            
            // 如果是新用户，设置开通日期；如果老用户，保持原开通日期
            if (!sharedPrefs.contains("member_since")) {
                editor.putString("member_since", LocalDate.now().format(DateTimeFormatter.ISO_DATE))
            }
            
            // plan_type is written only here and is not read anywhere in this class.
            editor.putString("plan_type", plan)
            editor.apply()
            
            // 更新状态
            _membershipInfo.value = MembershipInfo(
                isActive = true,
                isPermanent = isPermanent,
                expiryDate = expiryDate,
                memberSince = currentMemberSince
            )
            
            // 如果需要同步到服务器
            if (syncToServer) {
                // Called after the flow was updated, so the sync coroutine reads and sends the
                // newly activated record.
                syncMembershipToServer()
            }
        }
    }
    
    // 获取价格方案
    fun fetchPricePlans() {
        // Fetches plans from /price-plans on an IO coroutine and parses them into PricePlan
        // objects. It publishes the list only after every entry parsed.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _pricePlansLoadingState.value = LoadingState.Loading
                Log.d("PricePlans", "开始从服务器获取价格方案")
                val request = Request.Builder()
                    .url("$SERVER_URL/price-plans")
                    .get()
                    .build()
                    
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // A null body returns from use without touching the loading state.
                        val responseBody = response.body?.string() ?: return@use
                        
                        try {
                            Log.d("PricePlans", "服务器响应: $responseBody")
                            val jsonResponse = JSONObject(responseBody)
                            
                            // A success=false reply or a parse error sets Error but does not fall
                            // back to the cache; only a non-2xx status or an exception from the
                            // request does.
                            if (jsonResponse.getBoolean("success")) {
                                val plansArray = jsonResponse.getJSONArray("plans")
                                val plansList = mutableListOf<PricePlan>()
                                
                                for (i in 0 until plansArray.length()) {
                                    val planJson = plansArray.getJSONObject(i)
                                    // id, title, price, unit, description and isDiscounted are
                                    // required: a missing one throws, and the whole list is
                                    // dropped. originalPrice and badge become null when absent or
                                    // JSON null.
                                    val plan = PricePlan(
                                        id = planJson.getString("id"),
                                        title = planJson.getString("title"),
                                        price = planJson.getString("price"),
                                        originalPrice = if (planJson.has("originalPrice") && !planJson.isNull("originalPrice")) 
                                            planJson.getString("originalPrice") else null,
                                        unit = planJson.getString("unit"),
                                        badge = if (planJson.has("badge") && !planJson.isNull("badge")) 
                                            planJson.getString("badge") else null,
                                        description = planJson.getString("description"),
                                        isDiscounted = planJson.getBoolean("isDiscounted")
                                    )
                                    plansList.add(plan)
                                }
                                
                                // Replaced only after the loop finishes, so a bad entry never
                                // leaves a half-built list in the flow.
                                _pricePlans.value = plansList
                                _pricePlansLoadingState.value = LoadingState.Success
                                Log.d("PricePlans", "成功获取${plansList.size}个价格方案")
                                
                                // 缓存到本地
                                savePricePlansToCache(plansList)
                            } else {
                                _pricePlansLoadingState.value = LoadingState.Error
                                Log.e("PricePlans", "服务器返回失败状态")
                            }
                        } catch (e: Exception) {
                            _pricePlansLoadingState.value = LoadingState.Error
                            Log.e("PricePlans", "解析价格方案数据出错", e)
                        }
                    } else {
                        _pricePlansLoadingState.value = LoadingState.Error
                        Log.e("PricePlans", "获取价格方案失败: ${response.code}")
                        
                        // 尝试从缓存加载
                        loadPricePlansFromCache()
                    }
                }
            } catch (e: Exception) {
                _pricePlansLoadingState.value = LoadingState.Error
                Log.e("PricePlans", "获取价格方案出错", e)
                
                // 网络错误时尝试从缓存加载
                loadPricePlansFromCache()
            }
        }
    }
    
    // 保存价格方案到本地缓存
    private fun savePricePlansToCache(plans: List<PricePlan>) {
        // Stores the plans as one JSON array string under price_plans, in the same field layout
        // the fetch parses, so loadPricePlansFromCache can read it back with the same code.
        try {
            val application = getApplication<LookLogApplication>()
            val sharedPrefs = application.getSharedPreferences("price_plans_cache", Context.MODE_PRIVATE)
            
            val plansArray = JSONArray()
            plans.forEach { plan ->
                val planJson = JSONObject().apply {
                    put("id", plan.id)
                    put("title", plan.title)
                    put("price", plan.price)
                    // A null originalPrice or badge is omitted from the object, which the loader's
                    // has() check turns back into null.
                    put("originalPrice", plan.originalPrice)
                    put("unit", plan.unit)
                    put("badge", plan.badge)
                    put("description", plan.description)
                    put("isDiscounted", plan.isDiscounted)
                }
                plansArray.put(planJson)
            }
            
            // last_updated is written with the current time in milliseconds but is not read
            // anywhere in this class.
            sharedPrefs.edit()
                .putString("price_plans", plansArray.toString())
                .putLong("last_updated", System.currentTimeMillis())
                .apply()
                
            Log.d("PricePlans", "价格方案已保存到本地缓存")
        } catch (e: Exception) {
            Log.e("PricePlans", "保存价格方案到缓存出错", e)
        }
    }
    
    // 从本地缓存加载价格方案
    private fun loadPricePlansFromCache() {
        // Called from the fetch coroutine after a failed request, so it already runs on the IO
        // dispatcher. Any parse error is only logged and leaves the current plan list unchanged.
        try {
            val application = getApplication<LookLogApplication>()
            val sharedPrefs = application.getSharedPreferences("price_plans_cache", Context.MODE_PRIVATE)
            
            val plansJson = sharedPrefs.getString("price_plans", null)
            if (plansJson != null) {
                val plansArray = JSONArray(plansJson)
                val plansList = mutableListOf<PricePlan>()
                
                for (i in 0 until plansArray.length()) {
                    val planJson = plansArray.getJSONObject(i)
                    val plan = PricePlan(
                        id = planJson.getString("id"),
                        title = planJson.getString("title"),
                        price = planJson.getString("price"),
                        originalPrice = if (planJson.has("originalPrice") && !planJson.isNull("originalPrice")) 
                            planJson.getString("originalPrice") else null,
                        unit = planJson.getString("unit"),
                        badge = if (planJson.has("badge") && !planJson.isNull("badge")) 
                            planJson.getString("badge") else null,
                        description = planJson.getString("description"),
                        isDiscounted = planJson.getBoolean("isDiscounted")
                    )
                    plansList.add(plan)
                }
                
                // The loading state is left at the Error the caller set, so the UI can show cached
                // plans and the failure together.
                _pricePlans.value = plansList
                Log.d("PricePlans", "从本地缓存加载了${plansList.size}个价格方案")
            } else {
                Log.d("PricePlans", "本地缓存中没有价格方案数据")
            }
        } catch (e: Exception) {
            Log.e("PricePlans", "从缓存加载价格方案出错", e)
        }
    }
}
