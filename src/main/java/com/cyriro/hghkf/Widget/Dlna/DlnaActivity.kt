/*
 * Lets the user pick a DLNA renderer on the local network, cast a video to it and switch episodes
 * from a grid of cards. onCreate reads the task and episode lists from the Intent. When the screen
 * is reopened with no task while a cast is running, it takes them from the companion session
 * instead (management mode). Choosing a device, by tapping it or by matching the saved UDN as
 * devices appear, passes the device to the control fragment, which casts or monitors, and then
 * builds the grid. Tapping a card fetches a fresh link through PresentationActivity's static
 * objects, one fetch at a time with a 30 second timeout, and doCast cleans the link before
 * casting.
 */
package com.cyriro.hghkf.Widget.Dlna

import DorveLix.ThemeColors
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.DensityUtil
import app.ads.StatusBarHelper
import app.prefs.XmlPreferences
import com.cyriro.hghkf.Activity.BaseActivity
import com.cyriro.hghkf.Activity.PresentationActivity
import com.android.cast.dlna.dmc.DLNACastManager
import com.android.cast.dlna.dmc.OnDeviceRegistryListener
import com.permissionx.guolindev.PermissionX
import com.wbtrans.usapp.omni.R
import java.util.UUID
import ZalteVik.CodeCallback
import org.fourthline.cling.model.meta.Device
import org.fourthline.cling.model.meta.DeviceDetails

open class DlnaActivity : BaseActivity() {

    private lateinit var deviceNameView: TextView
    /**
     * Stays null until onDeviceSelected runs. resolveAndCastEpisode refuses to cast while it is
     * null, and updateDeviceNameText then shows the saved device name or the Wi-Fi SSID instead.
     */
    private var selectedDevice: Device<*, *, *>? = null

    /**
     * Set once a saved device has been matched, so auto-connect happens at most once per activity
     * instance.
     */
    private var autoConnected = false
    private val autoConnectListener = object : OnDeviceRegistryListener {
        override fun onDeviceAdded(device: Device<*, *, *>) {
            // A device is matched only if the user has not already chosen one and a UDN was saved
            // by an earlier onDeviceSelected. Selection is posted with runOnUiThread because
            // onDeviceSelected updates views.
            if (autoConnected || selectedDevice != null) return
            val lastUdn = dlnaPref().getString("last_device_udn", null) ?: return
            if (device.identity.udn.identifierString == lastUdn) {
                autoConnected = true
                runOnUiThread {
                    showToast("自动连接: ${device.details?.friendlyName ?: "设备"}")
                    onDeviceSelected(device)
                }
            }
        }
        override fun onDeviceRemoved(device: Device<*, *, *>) {}
        override fun onDeviceUpdated(device: Device<*, *, *>) {}
    }
    // ========== 分集列表 ==========
    private lateinit var episodeScroll: ScrollView
    private lateinit var episodeGrid: GridLayout
    private lateinit var hintView: TextView
    /**
     * These three lists run in parallel by episode index; the grid is built only when all are
     * non-null, non-empty and the same size.
     */
    private var episodeUrls: ArrayList<String>? = null
    private var episodeNames: ArrayList<String>? = null
    private var episodeKeys: ArrayList<String>? = null
    /**
     * -1 means no episode is current, so no card is highlighted and the control fragment gets no
     * episode list.
     */
    private var currentEpisodeIndex = -1
    // GridLayout子View index → episode index
    private val episodeViewToIndex = mutableMapOf<Int, Int>()
    /**
     * Only one link fetch may run at a time; a second tap while this is true just shows a toast.
     */
    private var isResolving = false
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Fires 30 seconds after a fetch starts, unless a result arrived first and removed it, and
     * clears the flag so the user can tap again.
     */
    private val resolveTimeoutRunnable = Runnable {
        if (isResolving) {
            isResolving = false
            showToast("获取超时，请重试")
        }
    }

    // ========== 投屏控制 ==========
    private var taskUrl: String? = null
    private var taskName: String? = null
    /**
     * Only the first cast from the Intent task carries this duration; casts made from the episode
     * grid pass 0.
     */
    private var taskDuration: Long = 0

    /**
     * True only when bindCastService returned without throwing, so onStop unbinds only what was
     * bound.
     */
    private var serviceBound = false

    // ========== 控制器 ==========
    private lateinit var controlFragment: Fragment

    // ========== 设备列表 ==========
    private lateinit var deviceListView: RecyclerView
    private var deviceListVisible = false
    private lateinit var deviceListAdapter: DeviceAdapter

    companion object {
        // ========== 全局会话状态 ==========
        @Volatile var sessionEpisodeUrls: ArrayList<String>? = null
        @Volatile var sessionEpisodeNames: ArrayList<String>? = null
        @Volatile var sessionEpisodeKeys: ArrayList<String>? = null
        @Volatile var sessionEpisodeIndex: Int = -1
        @Volatile var sessionActive = false

        /**
         * Called when casting is stopped; it also drops PresentationActivity's static fetch
         * objects, so later grid taps cast the stored URLs directly.
         */
        fun clearSession() {
            sessionEpisodeUrls = null
            sessionEpisodeNames = null
            sessionEpisodeKeys = null
            sessionEpisodeIndex = -1
            sessionActive = false
            // 清理 PresentationActivity 残留的静态引用
            PresentationActivity.sCallback = null
            PresentationActivity.cachedSource = null
            PresentationActivity.sPresentationData = null
            PresentationActivity.sSourceInfo = null
        }
    }

    // ========== 主题色 ==========
    private var labelBgColor: Int = 0

    // ========== 管理模式 ==========
    private var isManagementMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.p_dlna_activity_main)
        val prefs = XmlPreferences.open(this, "themes")
        // The theme index saved in the themes preferences selects a colour array, and its second
        // entry is used as the highlight colour for the current episode.
        themeColor = ThemeColors.getTheme(prefs.getInt("theme", 0))[1] as Int
        textColor = resources.getColor(R.color.textDefaultColor)
        labelBgColor = resources.getColor(R.color.backgroundLabelColor)

        // 注入状态栏 padding
        val actionbarContainer = findViewById<LinearLayout>(R.id.dlna_actionbar_container)
        val statusBarHeight = StatusBarHelper.getStatusBarHeight(this)
        // Shifts the action bar down by the status bar height.
        actionbarContainer.setPadding(0, statusBarHeight.toInt(), 0, 0)

        // 从Intent获取数据
        loadEpisodeData()

        initViews()
        initComponent()

        // The request callback ignores the grant results and only refreshes the device label,
        // which may fall back to showing the Wi-Fi SSID.
        val permissions = arrayOf(
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"
        )
        PermissionX.init(this)
            .permissions(*permissions)
            .request { _, _, _ -> updateDeviceNameText() }
    }

    /**
     * Three cases. With no taskUrl and no episode names while a session is active, it enters
     * management mode and copies the session lists. With a taskUrl, it starts a new session from
     * the Intent lists. Otherwise it keeps whatever the Intent held and leaves the session
     * untouched.
     */
    private fun loadEpisodeData() {
        taskUrl = intent.getStringExtra("taskUrl")
        taskName = intent.getStringExtra("taskName")
        taskDuration = intent.getLongExtra("taskDuration", 0L)
        episodeKeys = intent.getStringArrayListExtra("episodeKeys")
        episodeNames = intent.getStringArrayListExtra("episodeNames")
        episodeUrls = intent.getStringArrayListExtra("episodeUrls")
        currentEpisodeIndex = intent.getIntExtra("currentEpisodeIndex", -1)

        // 无Intent任务数据但有session → 管理模式（在投屏中重新打开选集）
        val hasIntentTask = taskUrl != null || episodeNames != null
        if (!hasIntentTask && sessionActive) {
            isManagementMode = true
            episodeKeys = sessionEpisodeKeys
            episodeNames = sessionEpisodeNames
            episodeUrls = sessionEpisodeUrls
            currentEpisodeIndex = sessionEpisodeIndex
        } else if (taskUrl != null) {
            // 新投屏创建session
            sessionActive = true
            sessionEpisodeKeys = episodeKeys
            sessionEpisodeNames = episodeNames
            sessionEpisodeUrls = episodeUrls
            sessionEpisodeIndex = currentEpisodeIndex
        }
    }

    private fun initViews() {
        deviceNameView = findViewById<TextView>(R.id.actionbar_device_name)
        deviceNameView.isSelected = true

        // Both the absolute and the relative drawable sets are tinted, so icons set either way
        // match the text colour; null slots are skipped.
        deviceNameView.compoundDrawables.plus(deviceNameView.compoundDrawablesRelative)
            .filterNotNull()
            .forEach { it.setTint(textColor) }

        deviceListView = findViewById(R.id.cast_device_list)
        episodeScroll = findViewById(R.id.episode_scroll)
        episodeGrid = findViewById(R.id.episode_grid)
        hintView = findViewById(R.id.hint_select_device)

    }

    // ========== 设备持久化 ==========

    private fun dlnaPref(): android.content.SharedPreferences =
        XmlPreferences.open(this, "dlna_cast")

    private var themeColor: Int = 0
    private var textColor: Int = 0
    private lateinit var btnTopStop: ImageView
    private lateinit var btnRefresh: ImageView

    private fun initComponent() {
        // The layout must contain this fragment; without it the !! throws during onCreate.
        controlFragment = supportFragmentManager.findFragmentById(R.id.fragment_control)!!
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        btnTopStop = findViewById(R.id.btn_top_stop)
        btnRefresh = findViewById(R.id.actionbar_refresh)
        // Searching is skipped when Utils reports Wi-Fi as off or not connected, judged by
        // comparing against those two exact strings.
        val refreshDevices: () -> Unit = {
            val ssid = Utils.getWiFiInfoSSID(this)
            if (ssid == "WIFI已关闭" || ssid == "未连接WIFI") {
                showToast("请先连接WiFi再搜索投屏设备")
            } else {
                showToast("正在搜索设备...")
                DLNACastManager.getInstance().search(null, 60)
            }
        }
        btnRefresh.setOnClickListener { refreshDevices() }
        // Stops playback on the renderer and clears the shared session, so reopening this screen
        // without a task will not enter management mode.
        btnTopStop.setOnClickListener {
            DLNACastManager.getInstance().stop()
            clearSession()
            showToast("已停止投屏")
            finish()
        }
        deviceNameView.setOnClickListener { toggleDeviceList() }
        deviceListView.isNestedScrollingEnabled = false
        deviceListView.layoutManager = LinearLayoutManager(this)
        // Selection is posted to the list view so it runs after the adapter's click handling has
        // returned; a false castDevice or a null device is ignored.
        deviceListAdapter = DeviceAdapter(this, object : DeviceAdapter.OnItemSelectedListener {
            override fun onItemSelected(device: Device<*, *, *>?, castDevice: Boolean) {
                deviceListView.post {
                    if (castDevice && device != null) onDeviceSelected(device)
                }
            }
        })
        deviceListView.adapter = deviceListAdapter
        // Both listeners stay registered for the activity's lifetime and are removed in onDestroy.
        DLNACastManager.getInstance().registerDeviceListener(deviceListAdapter)
        DLNACastManager.getInstance().registerDeviceListener(autoConnectListener)
        showDeviceList()
    }

    private fun toggleDeviceList() {
        if (deviceListVisible) hideDeviceList() else showDeviceList()
    }

    private fun showDeviceList() {
        deviceListView.visibility = View.VISIBLE
        btnRefresh.visibility = View.VISIBLE
        deviceListVisible = true
    }

    private fun hideDeviceList() {
        deviceListView.visibility = View.GONE
        btnRefresh.visibility = View.GONE
        deviceListVisible = false
    }

    /**
     * Order matters: the adapter, label and toolbar are updated first, then the device is saved
     * and handed to the control fragment, and the grid is built last.
     */
    private fun onDeviceSelected(device: Device<*, *, *>) {
        selectedDevice = device
        deviceListAdapter.setCastDevice(device)
        deviceNameView.text = device.details?.friendlyName ?: "未知设备"
        hideDeviceList()
        // Saving the UDN and name lets later instances auto-connect and show "search" with the
        // name. If controlFragment is not an IDisplayDevice, the method returns right after saving
        // and skips the cast and the grid.
        btnTopStop.visibility = View.VISIBLE

        // 持久化设备
        dlnaPref().edit()
            .putString("last_device_udn", device.identity.udn.identifierString)
            .putString("last_device_name", device.details?.friendlyName ?: "")
            .apply()

        // 启动控制界面
        val control = controlFragment as? IDisplayDevice ?: return
        control.setCastDevice(device)

        // In management mode nothing new is sent; the fragment only watches the player that is
        // already running.
        if (isManagementMode) {
            // 管理模式：仅监控播放器状态，不发送新任务
            control.startMonitoring()
        } else {
            // 新投屏：发送任务
            taskUrl?.let {
                // Every cast gets a fresh random UUID, so repeated casts of the same URL are still
                // distinct tasks.
                val uuid = UUID.randomUUID().toString()
                control.castVideo(CastVideo(it, uuid, taskName ?: "EmptyTask", taskDuration))
            }
        }

        // 无论管理模式还是新投屏，都设置分集列表
        val names = episodeNames
        val urls = episodeUrls
        // Example: 10 names and 10 URLs with index 3 are passed on; an index of -1 or lists of
        // unequal size send nothing.
        if (names != null && urls != null && names.size == urls.size && names.isNotEmpty()) {
            val idx = currentEpisodeIndex
            if (idx >= 0) {
                control.setEpisodeList(names, urls, idx)
            }
        }

        showEpisodeGrid()
    }

    // ========== 分集选集卡片网格 ==========

    private fun showEpisodeGrid() {
        // If the lists are missing or mismatched, only the hint text changes and the grid stays
        // hidden.
        val keys = episodeKeys
        val names = episodeNames
        val urls = episodeUrls
        if (keys == null || names == null || urls == null || names.isEmpty() ||
            keys.size != names.size || urls.size != names.size) {
            hintView.text = if (isManagementMode) "投屏控制中" else "投屏中..."
            return
        }

        hintView.visibility = View.GONE
        episodeScroll.visibility = View.VISIBLE

        episodeGrid.removeAllViews()
        episodeViewToIndex.clear()

        // 按源分组统计（用于标题显示集数）
        val sourceCounts = mutableMapOf<String, Int>()  // key=sourceId, value=episode count
        val sourceIdSet = mutableSetOf<String>()
        // Example: keys whose source groups are A, A, B give counts A=2 and B=1 and two source
        // ids, so headers are shown. Keys with a null group are not counted.
        for (key in keys) {
            val sid = PresentationActivity.getSourceGroup(key)
            if (sid != null) {
                sourceIdSet.add(sid)
                sourceCounts[sid] = (sourceCounts[sid] ?: 0) + 1
            }
        }
        val hasMultipleSources = sourceIdSet.size > 1

        // 动态列数
        val screenWidth = resources.displayMetrics.widthPixels
        val minItemWidth = dp(88)
        // Example: a 1080 px screen with dp(88) equal to 264 px gives 4 columns; at least one
        // column is always used.
        val columnCount = if (minItemWidth > 0)
            (screenWidth / minItemWidth).coerceAtLeast(1) else 4
        episodeGrid.columnCount = columnCount

        // measuredWidth is 0 before the first layout pass, so the fallback is the screen width
        // minus 16 dp.
        val gridWidth = episodeGrid.measuredWidth.let { if (it > 0) it else screenWidth - dp(16) }
        val itemWidth = if (columnCount > 0) gridWidth / columnCount else -1

        // A header is added whenever an episode's group differs from the previous group seen.
        // Episodes with a null group never trigger a header.
        var prevSourceId: String? = null
        for (i in names.indices) {
            val epSourceId = PresentationActivity.getSourceGroup(keys[i])

            // 多源时：源切换时添加分组标题和分隔线
            if (hasMultipleSources && epSourceId != null && epSourceId != prevSourceId) {
                addGroupDivider(prevSourceId, epSourceId, sourceCounts)
                prevSourceId = epSourceId
            }

            addEpisodeCell(names[i], i, itemWidth)
        }
    }

    /**
     * The spacer is added only between groups, not before the first one, and the header is skipped
     * when the source has no bracket name. Both span every column.
     */
    private fun addGroupDivider(prevSourceId: String?, sourceId: String, sourceCounts: Map<String, Int>) {
        val columnCount = episodeGrid.columnCount

        if (prevSourceId != null) {
            val divider = View(this).apply {
                layoutParams = GridLayout.LayoutParams().apply {
                    columnSpec = GridLayout.spec(0, columnCount)
                    height = dp(12)
                    width = GridLayout.LayoutParams.MATCH_PARENT
                }
            }
            episodeGrid.addView(divider)
        }
        val displayName = PresentationActivity.getSourceBracketName(sourceId)
        if (displayName.isNullOrEmpty()) return
        val count = sourceCounts[sourceId] ?: 0
        val header = TextView(this).apply {
            text = "$displayName（${count}）"
            textSize = 14f
            setTextColor(Color.parseColor("#666666"))
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(12), dp(10), 0, dp(6))
            layoutParams = GridLayout.LayoutParams().apply {
                columnSpec = GridLayout.spec(0, columnCount)
                width = GridLayout.LayoutParams.MATCH_PARENT
            }
        }
        episodeGrid.addView(header)
    }

    /**
     * The map entry uses childCount before addView, which is exactly the position this cell will
     * take.
     */
    private fun addEpisodeCell(name: String, episodeIndex: Int, itemWidth: Int) {
        val inflater = layoutInflater
        val cell = inflater.inflate(R.layout.item_video_label, episodeGrid, false)
        if (itemWidth > 0) {
            cell.layoutParams.width = itemWidth
        }
        val label = cell.findViewById<TextView>(R.id.item_label)
        label.text = name
        label.setOnClickListener {
            resolveAndCastEpisode(episodeIndex)
        }
        // 当前播放集高亮
        if (episodeIndex == currentEpisodeIndex) {
            label.backgroundTintList = ColorStateList.valueOf(themeColor)
            label.setTextColor(Color.WHITE)
            label.setTypeface(null, Typeface.BOLD)
        }

        // 记录子View index → episode index 映射
        episodeViewToIndex[episodeGrid.childCount] = episodeIndex
        episodeGrid.addView(cell)
    }

    /**
     * Walks every grid child and uses the map to skip dividers and headers. The current card gets
     * the theme style and every other card is reset to the label defaults.
     */
    private fun updateEpisodeGridHighlight() {
        val count = episodeGrid.childCount
        for (gi in 0 until count) {
            val epIndex = episodeViewToIndex[gi] ?: continue
            val child = episodeGrid.getChildAt(gi)
            val label = child.findViewById<TextView>(R.id.item_label) ?: continue
            if (epIndex == currentEpisodeIndex) {
                label.backgroundTintList = ColorStateList.valueOf(themeColor)
                label.setTextColor(Color.WHITE)
                label.setTypeface(null, Typeface.BOLD)
            } else {
                label.backgroundTintList = ColorStateList.valueOf(labelBgColor)
                label.setTextColor(textColor)
                label.setTypeface(null, Typeface.NORMAL)
            }
        }
    }

    /**
     * 选集核心：源搜索获取新链接后投屏。
     */
    fun resolveAndCastEpisode(index: Int) {
        // Guards run in this order: lists present, index in range, device chosen, no fetch in
        // progress. Each failure returns without changing state.
        val urls = episodeUrls ?: return
        val names = episodeNames ?: return
        if (index < 0 || index >= urls.size) return
        if (selectedDevice == null) {
            showToast("请先选择投屏设备")
            return
        }
        if (isResolving) {
            showToast("正在获取中，请稍候")
            return
        }

        // The index is updated and highlighted before the link is fetched, so the selection shows
        // even if the fetch later fails or times out.
        currentEpisodeIndex = index
        sessionEpisodeIndex = index
        updateEpisodeGridHighlight()

        val episodeUrl = urls[index]
        val episodeName = names[index]

        // 同步控制器episode列表
        val control = controlFragment as? IDisplayDevice
        control?.setEpisodeList(names, urls, index)

        // 从 PresentationActivity 的静态引用获取解析所需对象
        val callback = PresentationActivity.sCallback
        val cached = PresentationActivity.cachedSource
        val sourceInfo = PresentationActivity.sPresentationData

        // Without the static fetch objects from PresentationActivity, the stored episode URL is
        // cast as it is.
        if (callback == null || cached == null || sourceInfo == null) {
            doCast(control, episodeUrl, episodeName)
            return
        }

        isResolving = true
        // Any earlier timeout is removed before a new 30 second timeout is posted.
        mainHandler.removeCallbacks(resolveTimeoutRunnable)
        mainHandler.postDelayed(resolveTimeoutRunnable, 30000L)
        showToast("正在获取: $episodeName")

        callback.resolveMatchInternal(cached, sourceInfo, episodeUrl, object : CodeCallback {
            override fun onFailure(e: Exception?) {
                runOnUiThread {
                    mainHandler.removeCallbacks(resolveTimeoutRunnable)
                    isResolving = false
                    // Each result first cancels the timeout and clears the flag, but a toast or
                    // cast happens only while the activity is not finishing.
                    if (!isFinishing) {
                        val msg = e?.message ?: "未知错误"
                        showToast("获取失败: $msg")
                    }
                }
            }

            override fun onSuccess(url: String?, ua: Any?) {
                runOnUiThread {
                    mainHandler.removeCallbacks(resolveTimeoutRunnable)
                    isResolving = false
                    if (!isFinishing) {
                        if (!url.isNullOrEmpty()) {
                            doCast(control, url, episodeName)
                        } else {
                            showToast("获取链接失败")
                        }
                    }
                }
            }
        }, false)
    }

    /** 投屏视频 */
    private fun doCast(control: IDisplayDevice?, url: String, episodeName: String) {
        // Strips a leading "POST:" and any Header, PostBody or JsonBody parameter with a braced
        // value. Example: "POST:v.m3u8?Header={x}" becomes "v.m3u8".
        var processedUrl = url

        if (processedUrl.startsWith("POST:")) {
            processedUrl = processedUrl.substring(5)
        }

        val pattern = "\\??&?(Header|PostBody|JsonBody)=\\{.*?\\}"
        processedUrl = Regex(pattern).replace(processedUrl, "")

        control?.let {
            val uuid = UUID.randomUUID().toString()
            it.castVideo(CastVideo(processedUrl, uuid, episodeName, 0))
        }
    }

    // ========== 设备名文字 ==========

    private fun updateDeviceNameText() {
        // Priority: the chosen device's name, then "search" with the saved name, then the SSID
        // text from Utils.
        val device = selectedDevice
        if (device != null) {
            deviceNameView.text = device.details?.friendlyName ?: "未知设备"
        } else {
            val lastName = dlnaPref().getString("last_device_name", null)
            deviceNameView.text = if (lastName.isNullOrEmpty()) {
                Utils.getWiFiInfoSSID(this)
            } else {
                "搜索: $lastName"
            }
        }
    }

    override fun onStart() {
        super.onStart()
        updateDeviceNameText()
        // Binding happens in onStart and unbinding in onStop, so the cast service is held only
        // while the screen is visible; bind errors are swallowed.
        try {
            DLNACastManager.getInstance().bindCastService(this)
            serviceBound = true
        } catch (_: Exception) {
        }
    }

    override fun onStop() {
        if (serviceBound) {
            try {
                DLNACastManager.getInstance().unbindCastService(this)
            } catch (_: Exception) {
            }
            serviceBound = false
        }
        super.onStop()
    }

    private fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Converts dp to pixels for the current display, used for grid sizing and header padding.
     */
    private fun dp(dp: Int): Int = DensityUtil.dpToPx(this, dp.toFloat())

    /** 播放下一集 */
    fun playNextEpisode() {
        // Example: with 5 episodes and current index 4, the next index 5 is out of range and only
        // a toast appears. From -1 the next index is 0. The grid still scrolls even if
        // resolveAndCastEpisode returns early.
        val names = episodeNames ?: return
        val count = names.size
        val nextIndex = currentEpisodeIndex + 1
        if (nextIndex >= count) {
            showToast("已经是最后一集了")
            return
        }
        resolveAndCastEpisode(nextIndex)
        scrollToEpisode(nextIndex)
    }

    private fun scrollToEpisode(index: Int) {
        // Posted so it runs after pending layout, when child.top holds the card's real position.
        // mutableMapOf keeps insertion order, so the first matching card is used.
        episodeScroll.post {
            // 查找对应的子View位置并滚动
            for ((gridPos, epIndex) in episodeViewToIndex) {
                if (epIndex == index && gridPos < episodeGrid.childCount) {
                    val child = episodeGrid.getChildAt(gridPos)
                    if (child != null) {
                        episodeScroll.smoothScrollTo(0, child.top)
                    }
                    break
                }
            }
        }
    }

    override fun onDestroy() {
        // Removes the pending fetch timeout along with any other queued work on the main handler.
        mainHandler.removeCallbacksAndMessages(null)
        try {
            DLNACastManager.getInstance().unregisterListener(deviceListAdapter)
            DLNACastManager.getInstance().unregisterListener(autoConnectListener)
        } catch (_: Exception) {
        }
        super.onDestroy()
    }
}
