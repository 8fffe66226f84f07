/*
 * Drives the app's one screen: a login panel that takes a 16-digit account number, and a main
 * panel that shows the connection state, an exit chooser and a departure board of tunnel facts.
 * render() reads the shared VpnController state, its stored preferences and the Updater channel,
 * then rewrites every visible widget and rebuilds the dynamic rows from scratch, so it can run as
 * often as state changes. renderExits() keeps its inputs in lastSearchKey and rebuilds the exit
 * list only when they differ. Connecting goes through connect(), which either queues ConnectTask
 * at once or asks for VPN consent first and resumes in onActivityResult. onStart registers
 * listener and posts refreshTicker, and onStop undoes both, so these callbacks are only wired
 * while the activity is started.
 */
package net.dordeno.android

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.content.SharedPreferences
import app.vpn.BackgroundTask
import app.vpn.AdBlockToggleListener as BlockAdsClick
import app.vpn.CallbackRunner as CallbackTask
import app.vpn.ActionClickListener as ClickAction
import app.vpn.CountrySelectTask as ConnectTask
import app.vpn.ControllerTask
import app.vpn.ImeActionListener as EditorAction
import app.vpn.ExitClick
import app.vpn.StatusMapper as ExitKey
import app.vpn.InsetsPaddingListener as InsetsListener
import app.vpn.LoginResultCallback as LoginCallback
import app.vpn.MainActivityCallback as MainCallback
import app.vpn.ChainedComparator as MatchOrder
import app.vpn.PairComparator as MatchRank
import app.vpn.CardNumberFormatter as NumberWatcher
import app.vpn.RefreshTicker
import app.vpn.InputWatcher as SearchWatcher
import app.vpn.UiUpdater as TextCallback
import app.vpn.FileDownloader as Updater
import app.vpn.TunnelManager as VpnController
import app.vpn.Connected
import app.vpn.ConnectingState
import app.vpn.DisconnectedState
import app.vpn.ErrorResult
import app.vpn.CountryColors
import java.text.Normalizer
import java.time.Instant
import net.dordeno.R
import app.wireguard.util.Utils.formatSize

class MainActivity : Activity() {

    /**
     * Destination held while the VPN consent dialog is open; onActivityResult reads it and then
     * always clears it.
     */
    var pendingLaunch: String? = null

    /**
     * The running pulse on the go icon, or null. render() creates one only when none exists, so
     * repeated renders while connecting do not stack animators. It cancels and drops the pulse
     * once the state is no longer Connecting.
     */
    var goAnimator: ObjectAnimator? = null

    /**
     * Main-thread handler that onStart posts refreshTicker to and that onStop removes it from.
     */
    val handler = Handler(Looper.getMainLooper())
    val refreshTicker = RefreshTicker(this)
    /**
     * The same instance must be added in onStart and removed in onStop, because the removal
     * matches by identity.
     */
    val listener = MainCallback(this, 3)

    /** "auto" (when nothing is searched) followed by the online exits in the order they are listed. */
    var exitOrder: List<String> = emptyList()

    /** Query and list state of the last rendered results, so the rows are rebuilt only when it changes. */
    var lastSearchKey = ""

    /**
     * Monospace label for the departure board. size is in sp, spacing is in ems as
     * TextView.letterSpacing expects, and color is a resource id that is resolved through
     * getColor.
     */
    fun boardText(text: String, color: Int, size: Float, spacing: Float): TextView =
        TextView(this).apply {
            this.text = text
            typeface = resources.getFont(R.font.mono)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
            letterSpacing = spacing
            setTextColor(getColor(color))
        }

    /**
     * Uppercased monospace caption for the exit list. Setting textSize directly counts as sp, and
     * the 2dp left padding lines it up with the rows.
     */
    fun sectionHeader(text: String): TextView =
        TextView(this).apply {
            this.text = text.uppercase()
            typeface = resources.getFont(R.font.mono)
            textSize = 10.5f
            letterSpacing = 0.14f
            setTextColor(getColor(R.color.faint))
            setPadding(dp(2), dp(10), 0, dp(6))
        }

    /**
     * Clears and unfocuses the search field and hides the keyboard before any check, so even an
     * ignored press leaves the input closed. VpnService.prepare returns null when consent is
     * already held; the tunnel task then goes straight onto the controller's executor. Otherwise
     * the destination waits in pendingLaunch for the consent result.
     */
    fun connect(destination: String?) {
        val where = find(R.id.where) as EditText
        where.setText("")
        where.clearFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(where.windowToken, 0)
        // While an attempt is in progress, a press does nothing, so repeated taps do not queue a
        // second ConnectTask.
        if (VpnController.state == ConnectingState.INSTANCE) return
        val consent = VpnService.prepare(this)
        if (consent == null) {
            VpnController.executor.execute(ConnectTask(destination, false))
            return
        }
        // Continued in onActivityResult once the user has granted VPN consent.
        pendingLaunch = destination
        // Request code 1 is the only one onActivityResult acts on.
        startActivityForResult(consent, 1)
    }

    /**
     * Converts dp to pixels by truncation. For example, 3dp at density 2.625 is 7.875, which
     * becomes 7px.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Disables the login button and clears the old error before validating. Both a rejected number
     * and the background result are reported through the LoginCallback, which is handed the error
     * label.
     */
    fun login() {
        val error = find(R.id.login_error) as TextView
        error.text = ""
        find(R.id.login_button).isEnabled = false
        val input = (find(R.id.number) as EditText).text.toString()
        val callback = LoginCallback(this, error)
        // Spaces and dashes are only grouping; the number itself is 16 plain digits.
        val digits = input.filterNot { it.isWhitespace() || it == '-' }
        // The all-digits check matters because filterNot removes only whitespace and dashes.
        // "1234-5678 9012 3456" becomes sixteen digits and is accepted, while "1234 5678" (eight
        // digits) or a sixteen-character string with a letter gives null and shows the error.
        val account = if (digits.length == 16 && digits.all { it in '0'..'9' }) digits else null
        if (account == null) {
            callback.invoke("An account number is 16 digits.")
            return
        }
        VpnController.executor.execute(BackgroundTask(account, callback, 0))
    }

    /**
     * Any Throwable from startActivity is swallowed, so a device with no browser leaves the screen
     * unchanged.
     */
    fun openAccountPage() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://northgate.example/account")))
        } catch (e: Throwable) {
            // Nothing on the device can open the link.
        }
    }

    /**
     * Order matters here. The footer is updated in both panels, but everything after the logged-in
     * check assumes the main panel is showing and returns early otherwise. Each call rewrites
     * texts, colors, listeners and the board from current state rather than patching earlier
     * output.
     */
    fun render() {
        val connecting = ConnectingState.INSTANCE
        val channel = Updater.latestUpdate
        (find(R.id.footer) as TextView).apply {
            text =
                when {
                    // With no update channel the footer shows only the plain label. While
                    // downloading, it shows the target version. Otherwise it offers the update,
                    // and it turns ink-colored whenever a channel exists.
                    channel == null -> "northgate 0.7.1"
                    Updater.busy -> "Downloading northgate ${channel.version}…"
                    else -> "Update to ${channel.version} · northgate 0.7.1"
                }
            setTextColor(getColor(if (channel != null) R.color.ink else R.color.faint))
        }
        // A stored account number alone decides which panel is visible.
        val loggedIn = VpnController.store.accountNumber != null
        find(R.id.login).visibility = if (loggedIn) View.GONE else View.VISIBLE
        find(R.id.main).visibility = if (loggedIn) View.VISIBLE else View.GONE
        if (!loggedIn) return

        val state = VpnController.state
        val up = state is Connected
        val busy = state == connecting
        val exits = VpnController.relayEntries
        // The exit whose code equals the stored "country" preference. This is null when nothing is
        // stored or when that code is not in the current exit list.
        val chosen = exits.firstOrNull { it.code == (VpnController.store.data as SharedPreferences).getString("country", null) }
        val access = (state as? Connected)?.relay

        val number = VpnController.store.accountNumber
        (find(R.id.account_hint) as TextView).text = "•••• ".plus(number?.takeLast(4) ?: "")

        val expiresAt = (VpnController.store.data as SharedPreferences).getString("expires_at", null)
        // Whole days remaining, rounded down by integer division. For example, 36 hours left is
        // 129,600,000 ms / 86,400,000 = 1, giving "1 day left". A past expiry or an unparseable
        // timestamp gives 0, and under a day shows "0 days left" as long as hasTimeLeft() is true.
        val daysLeft =
            if (expiresAt != null) {
                val now = System.currentTimeMillis()
                // runCatching turns a malformed ISO-8601 string into null instead of an exception.
                val expiry = runCatching { Instant.parse(expiresAt).toEpochMilli() }.getOrNull()
                val days = expiry?.let { (it - now) / 86_400_000 }
                if (days == null || days < 0L) 0L else days
            } else {
                0L
            }
        (find(R.id.days_left) as TextView).text =
            if (VpnController.isActive()) {
                "$daysLeft day${if (daysLeft == 1L) "" else "s"} left · manage on the website"
            } else {
                "No time left · add time on the website"
            }

        (find(R.id.title) as TextView).text =
            if (up) "Connected" else if (state == connecting) "Connecting" else "Not connected"
        // The dot is on only when Connected and shows a warning for Error. Connecting and
        // Disconnected both show it off.
        find(R.id.dot).setBackgroundResource(
            if (up) R.drawable.dot_on else if (state is ErrorResult) R.drawable.dot_warn else R.drawable.dot_off,
        )
        (find(R.id.subtitle) as TextView).text = when (state) {
            is Connected ->
                "Your traffic leaves through ${state.relay.name}, ${state.relay.city}. Nothing about it is recorded."
            is ErrorResult -> state.message
            is ConnectingState -> "Building the tunnel, then the post-quantum key exchange."
            // When disconnected, the hint about typing a destination appears only if no stored
            // exit is known and time remains.
            is DisconnectedState ->
                if (!VpnController.isActive()) "No time left on this account."
                else if (chosen != null) "Your traffic leaves this device unprotected."
                else "Your traffic leaves this device unprotected. Type where to exit, or take the fastest line."
        }

        // While up or connecting, the button takes the quiet style and works as Disconnect or
        // Cancel instead of Go.
        val go = find(R.id.go)
        val quiet = up || busy
        go.setBackgroundResource(if (quiet) R.drawable.bg_go_quiet else R.drawable.bg_go)

        val onContrast = getColorStateList(if (quiet) R.color.ink else R.color.on_accent)
        (find(R.id.go_icon) as ImageView).imageTintList = onContrast

        // Label priority is Disconnect, then Cancel, then "Go · " plus the chosen exit's name,
        // then plain "Go". The same text becomes the content description for screen readers.
        val goLabel =
            when {
                up -> "Disconnect"
                busy -> "Cancel"
                chosen != null -> "Go · ".plus(chosen.name)
                else -> "Go"
            }
        (find(R.id.go_label) as TextView).apply {
            text = goLabel
            setTextColor(onContrast)
        }
        go.contentDescription = goLabel
        // The button stays usable whenever it can stop something. Starting requires time left, and
        // a disabled button is drawn at 35% alpha.
        go.isEnabled = quiet || VpnController.isActive()
        go.alpha = if (go.isEnabled) 1f else 0.35f

        // The icon pulses while the tunnel is being built.
        if (busy && goAnimator == null) {
            // Alpha runs 1 to 0.25 over 700 ms and then reverses forever, so one full pulse lasts
            // 1.4 s.
            goAnimator =
                ObjectAnimator.ofFloat(find(R.id.go_icon), View.ALPHA, 1f, 0.25f).apply {
                    duration = 700
                    repeatMode = ValueAnimator.REVERSE
                    repeatCount = ValueAnimator.INFINITE
                    start()
                }
        } else if (!busy) {
            // This runs on every render that is not connecting. It resets alpha to 1 so that an
            // animator cancelled mid-pulse does not leave the icon faded.
            goAnimator?.cancel(); goAnimator = null; find(R.id.go_icon).alpha = 1f
        }

        val notice = find(R.id.notice)
        // The notice is driven only by hasTimeLeft(). Its listener and underline flag are set
        // again on every render; OR-ing the flag keeps that repeatable.
        if (!VpnController.isActive()) {
            notice.visibility = View.VISIBLE
            (find(R.id.notice_text) as TextView).text = "No time left. Add time to your account to connect."
            (find(R.id.notice_action) as TextView).apply {
                text = "Add time"
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                setOnClickListener(ClickAction(6, this@MainActivity))
            }
        } else notice.visibility = View.GONE

        // A live connection's country wins over the stored choice. For example, connected through
        // an access point with country_code "se" shows "SE" even if another country is stored.
        // With neither, the badge falls back to an outlined "A" for the fastest line.
        val code = access?.countryCode?.uppercase() ?: chosen?.code
        val badge = find(R.id.route_badge) as TextView
        if (code != null) {
            badge.apply {
                text = code
                setTextColor(CountryColors.colorIfGermany(code))
                // rounded() with no stroke gives a solid chip in the route's color. The else
                // branch passes fill 0, which is transparent, with an ink outline.
                background = rounded(CountryColors.colorForCountry(code), null)
            }
            (find(R.id.route_name) as TextView).text = access?.name ?: chosen?.name
        } else {
            badge.apply {
                text = "A"
                setTextColor(getColor(R.color.ink))
                background = rounded(0, getColor(R.color.ink))
            }
            (find(R.id.route_name) as TextView).text = "Fastest line"
        }
        // The rules take the route's color only once the tunnel is being built or is up.
        val rule = if (code != null) CountryColors.colorForCountry(code) else getColor(R.color.ink)
        // Connecting lights only the first segment, and Connected lights both; otherwise both stay
        // in the neutral line color.
        find(R.id.seg_a).setBackgroundColor(if (!up && !busy) getColor(R.color.line) else rule)
        find(R.id.seg_b).setBackgroundColor(if (!up) getColor(R.color.line) else rule)

        (find(R.id.where_hint) as TextView).text =
            "${exits.size} exit${if (exits.size != 1) "s" else ""}"

        // This is called on every render but returns without work unless the search inputs
        // changed.
        renderExits()
        // The board is emptied and rebuilt on every render, so rows never accumulate.
        val board = find(R.id.board) as LinearLayout
        board.removeAllViews()
        val connected = state as? Connected
        // Transfer counters are read only while the tunnel is up.
        val stats =
            if (connected != null && VpnController.state is Connected) {
                // Any exception while reading statistics yields null. The received and sent rows
                // then show NULL instead of failing the render.
                runCatching {
                    val s = VpnController.backend.getStatistics(VpnController.tunnel)
                    Pair(s.totalRx(), s.totalTx())
                }.getOrNull()
            } else {
                null
            }

        // Departure board: a status header, then one key/value row per fact.
        val header =
            LinearLayout(this).apply {
                // The STATUS label takes weight 1 and pushes the status text to the right edge.
                orientation = LinearLayout.HORIZONTAL
                setPadding(dp(18), dp(14), dp(18), dp(10))
            }
        header.addView(
            boardText("STATUS", R.color.board_key, 10.5f, 0.14f),
            LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f,
            ),
        )
        // Status priority is connected, then connecting, then no time left, then everything else.
        header.addView(
            boardText(
                when {
                    connected != null -> "ON TIME · 0 LOGS"
                    state == connecting -> "BOARDING"
                    !VpnController.isActive() -> "NO VALID TICKET"
                    else -> "NOT IN SERVICE"
                },
                R.color.board_accent,
                11f,
                0.14f,
            ),
        )
        board.addView(header)

        val line = Pair("line", connected?.relay?.name)
        val relay = Pair("relay", connected?.relay?.host)
        val since =
            if (connected != null) {
                // Elapsed seconds are clamped at 0 in case the clock reads earlier than startedAt.
                // For example, 3,900 s gives "1 h 05 min", 150 s gives "2 min" and 45 s gives
                // "just now".
                val seconds = ((System.currentTimeMillis() - connected.sinceMs) / 1000).coerceAtLeast(0)
                val hours = seconds / 3600
                val minutes = seconds % 3600 / 60
                if (hours > 0) {
                    "$hours h ${minutes.toString().padStart(2, '0')} min"
                } else if (minutes > 0) {
                    "$minutes min"
                } else {
                    "just now"
                }
            } else {
                null
            }
        val received = Pair("received", stats?.let { formatSize(it.first) })
        val sent = Pair("sent", stats?.let { formatSize(it.second) })
        // The label follows the connection's postQuantum flag and is null when not connected.
        val crypto = connected?.let { if (it.quantum) "ML-KEM-1024" else "classic" }

        // List order sets row order. Every null value renders as an accent-colored "NULL" cell, so
        // when disconnected all rows read NULL. log_kept is always null and always shows it.
        val facts =
            listOf(
                line,
                relay,
                Pair("since", since),
                received,
                sent,
                Pair("key_exchange", crypto),
                Pair("log_kept", null),
            )
        // A divider precedes each row: 1dp above the first row, and a single pixel between the
        // rows after it.
        facts.forEachIndexed { i, row ->
            board.addView(
                View(this).apply { setBackgroundColor(getColor(R.color.board_line)) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (i == 0) dp(1) else 1),
            )
            val key = row.first
            val value = row.second
            board.addView(
                LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(18), dp(8), dp(18), dp(8))
                    addView(
                        boardText(key, R.color.board_key, 12.5f, 0f),
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                    )
                    // The line row also carries the exit's country chip.
                    if (key == "line" && connected != null) {
                        // Only the "line" row of a live connection gets the 22dp oval chip in the
                        // route's colors.
                        val routeCode = connected.relay.countryCode.uppercase()
                        addView(
                            TextView(this@MainActivity).apply {
                                text = routeCode
                                typeface = resources.getFont(R.font.mono)
                                setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.5f)
                                gravity = Gravity.CENTER
                                setTextColor(CountryColors.colorIfGermany(routeCode))
                                background =
                                    GradientDrawable().apply {
                                        shape = GradientDrawable.OVAL
                                        setColor(CountryColors.colorForCountry(routeCode))
                                    }
                            },
                            LinearLayout.LayoutParams(dp(22), dp(22)).apply {
                                marginEnd = dp(8)
                            },
                        )
                    }
                    // Null values get the accent color and slightly wider spacing. Values stay on
                    // one line and are ellipsized at the end, so a long hostname cannot wrap the
                    // row.
                    addView(
                        boardText(
                            value ?: "NULL",
                            if (value == null) R.color.board_accent else R.color.board_ink,
                            12.5f,
                            if (value == null) 0.08f else 0f,
                        ).apply {
                            setBackgroundResource(R.drawable.bg_cell)
                            setPadding(dp(7), dp(2), dp(7), dp(2))
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                        },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f)
                            .apply { width = ViewGroup.LayoutParams.WRAP_CONTENT },
                    )
                    // The key (weight 1) and this spacer (weight 0.25) split the leftover width
                    // 4:1, so the value cell sits a little in from the right edge.
                    addView(View(this@MainActivity), LinearLayout.LayoutParams(0, 1, 0.25f))
                },
            )
        }
        (find(R.id.block_ads) as Switch).isChecked =
            (VpnController.store.data as SharedPreferences).getBoolean("block_ads", false)
    }

    /** Rebuilds the exit list for the current search, unless nothing it depends on has changed. */
    fun renderExits() {
        // The cache key joins the raw query, connected country, stored country and the exits as
        // mapped by ExitKey(0). Identical input skips everything, including the exitOrder update.
        val list = find(R.id.results) as LinearLayout
        val query = (find(R.id.where) as EditText).text.toString()
        val exits = VpnController.relayEntries
        val current = (VpnController.state as? Connected)?.relay?.countryCode?.uppercase()
        val selected = (VpnController.store.data as SharedPreferences).getString("country", null)
        val key = "$query|$current|$selected|${exits.joinToString(transform = ExitKey(0))}"
        if (key != lastSearchKey) {
            lastSearchKey = key
            list.removeAllViews()

            // The comparator orders by ExitKey(1) and breaks ties with ExitKey(2).
            val order = compareBy(ExitKey(1), ExitKey(2))
            // Trimming and folding mean a whitespace-only query counts as empty, and "São"
            // searches the same as "sao".
            val needle = fold(query.trim())
            val shown =
                if (needle.isEmpty()) {
                    // For example, with 12 exits of which 7 are online, only the first five online
                    // exits in sorted order appear. With 10 or fewer, all show, offline ones
                    // included.
                    val sorted = exits.sortedWith(order)
                    // With a long list only the first five online exits show until something is typed.
                    if (sorted.size > 10) sorted.filter { it.online }.take(5) else sorted
                } else {
                    // Rank 0: the name starts with the query or the code equals it; 1: a word of the
                    // name starts with it; 2: the name contains it anywhere.
                    val matches =
                        exits.mapNotNull { exit ->
                            val name = fold(exit.name)
                            // The code comparison ignores case because the needle is lowercased.
                            // For the query "new", "New Zealand" ranks 0 and "Papua New Guinea"
                            // ranks 1. Words are split on single spaces only, so a hyphenated part
                            // can only reach rank 2. Search results keep offline exits.
                            val rank =
                                if (name.startsWith(needle) || exit.code.equals(needle, ignoreCase = true)) 0
                                else if (name.split(' ').any { it.startsWith(needle) }) 1
                                else if (name.contains(needle)) 2
                                else null
                            rank?.let { Pair(it, exit) }
                        }
                    // The pairs are sorted with a comparator built from MatchOrder and MatchRank,
                    // and the rank is then dropped.
                    matches.sortedWith(MatchOrder(MatchOrder(MatchRank(0), 0), 1)).map { it.second }
                }

            // Offline rows are shown but left out. For example, an empty query over shown DE
            // (online), FR (offline) and SE (online) gives ["auto", "DE", "SE"].
            val prefix = if (needle.isEmpty()) listOf("auto") else emptyList()
            exitOrder = prefix + shown.filter { it.online }.map { it.code }

            // With no query, the header reads "Exits, fastest first" for a full list or "Fastest
            // from here" for the top-five cut. A search shows the match count with its plural.
            list.addView(
                sectionHeader(
                    if (needle.isEmpty()) {
                        if (exits.size <= 10) "Exits, fastest first" else "Fastest from here"
                    } else {
                        "${shown.size} exit${if (shown.size == 1) "" else "s"}"
                    },
                ),
            )
            list.addView(
                View(this).apply { setBackgroundColor(getColor(R.color.ink)) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)),
            )

            if (needle.isEmpty()) {
                // The fastest-line row is marked SELECTED only when no country is stored and
                // nothing is connected.
                val fastestBadge = if (selected == null && current == null) "SELECTED" else null
                list.addView(exitRow(null, "Fastest line", "picked for you", fastestBadge, true, MainCallback(this, 1)))
            }
            for (exit in shown) {
                // CURRENT marks the connected country. SELECTED appears only while disconnected,
                // so at most one exit row carries a badge.
                val badge =
                    if (exit.code == current) "CURRENT"
                    else if (current == null && exit.code == selected) "SELECTED"
                    else null
                // The detail shows "offline" for a disabled exit, otherwise the latency in ms, and
                // is empty when latency is unknown.
                val detail =
                    if (!exit.online) "offline"
                    else exit.latencyMs?.let { "$it ms" } ?: ""
                list.addView(exitRow(exit.code, exit.name, detail, badge, exit.online, ExitClick(this, exit)))
            }
            // This closing hint appears only when the empty-query list was cut to five.
            if (needle.isEmpty() && exits.size > 10) {
                list.addView(sectionHeader("Type to search all ${exits.size} exits"))
            }
            // The no-match message quotes the trimmed query as typed, not the folded form.
            if (needle.isNotEmpty() && shown.isEmpty()) {
                list.addView(
                    TextView(this).apply {
                        this.text = "No exit called “${query.trim()}”. Try a country name or its two-letter code."
                        textSize = 14f
                        setTextColor(getColor(R.color.faint))
                        setPadding(0, dp(16), 0, dp(8))
                    },
                )
            }
        }
    }

    /** One exit row followed by a divider; the whole row is the button. */
    fun exitRow(
        code: String?,
        name: String,
        subtitle: String,
        badge: String?,
        enabled: Boolean,
        onClick: () -> Unit,
    ): LinearLayout =
        LinearLayout(this).apply {
            // A 50dp row followed by a 1px divider. A disabled row is drawn at 45% alpha and has
            // isEnabled false. The click is wrapped in ClickAction(8, onClick).
            orientation = LinearLayout.VERTICAL
            addView(
                LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(50)
                    setPadding(dp(4), 0, dp(4), 0)
                    setBackgroundResource(R.drawable.bg_row)
                    isEnabled = enabled
                    alpha = if (enabled) 1f else 0.45f
                    setOnClickListener(ClickAction(8, onClick))
                    addView(
                        TextView(this@MainActivity).apply {
                            text = code ?: "A"
                            typeface = resources.getFont(R.font.mono)
                            // This applies bold to the monospace face set on the line above.
                            setTypeface(typeface, Typeface.BOLD)
                            textSize = 9.5f
                            gravity = Gravity.CENTER
                            if (code != null) {
                                setTextColor(CountryColors.colorIfGermany(code))
                                background = rounded(CountryColors.colorForCountry(code), null)
                            } else {
                                setTextColor(getColor(R.color.ink))
                                background = rounded(0, getColor(R.color.ink))
                            }
                        },
                        LinearLayout.LayoutParams(dp(24), dp(24)).apply { marginEnd = dp(14) },
                    )
                    addView(
                        TextView(this@MainActivity).apply {
                            this.text = name
                            typeface = resources.getFont(R.font.display_bold)
                            textSize = 16f
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                            setTextColor(getColor(R.color.ink))
                        },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                    )
                    // The badge pill calls rounded(0, ink) and then setStroke(dp(1)), which
                    // replaces the 2dp stroke with a thinner outline.
                    if (badge != null) {
                        addView(
                            TextView(this@MainActivity).apply {
                                this.text = badge
                                typeface = resources.getFont(R.font.mono)
                                textSize = 9f
                                letterSpacing = 0.12f
                                setTextColor(getColor(R.color.ink))
                                background =
                                    rounded(0, getColor(R.color.ink)).apply {
                                        setStroke(dp(1), getColor(R.color.ink))
                                    }
                                setPadding(dp(5), dp(1), dp(5), dp(1))
                            },
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            ).apply { marginEnd = dp(10) },
                        )
                    }
                    addView(
                        TextView(this@MainActivity).apply {
                            this.text = subtitle
                            typeface = resources.getFont(R.font.mono)
                            textSize = 12f
                            setTextColor(getColor(R.color.secondary))
                        },
                    )
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)),
            )
            addView(
                View(this@MainActivity).apply { setBackgroundColor(getColor(R.color.line)) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1),
            )
        }

    /**
     * Corner radius is 3dp kept as a float, and a stroke, when given, is 2dp. A fill of 0 is fully
     * transparent.
     */
    fun rounded(fill: Int, stroke: Int?) =
        GradientDrawable().apply {
            cornerRadius = 3 * resources.displayMetrics.density
            setColor(fill)
            if (stroke != null) setStroke(dp(2), stroke)
        }

    fun find(id: Int): View = findViewById(id)

    /** The VPN consent dialog hands back here; only once it is granted may we build the tunnel. */
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        // Only request 1 with RESULT_OK starts the tunnel, using the stored destination. A denial
        // starts nothing.
        super.onActivityResult(request, result, data)
        if (request == 1 && result == RESULT_OK) {
            VpnController.executor.execute(ConnectTask(pendingLaunch, false))
        }
        // This is cleared on every result, so an old destination cannot carry into a later
        // consent.
        pendingLaunch = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The controller is set up before the layout is inflated and the listeners are wired.
        VpnController.init(this)
        setContentView(R.layout.activity_main)
        find(R.id.root).setOnApplyWindowInsetsListener(InsetsListener())

        val number = find(R.id.number) as EditText
        number.addTextChangedListener(NumberWatcher(number, TextCallback(0, this)))
        number.setOnEditorActionListener(EditorAction(this, 0))
        find(R.id.login_button).setOnClickListener(ClickAction(1, this))
        find(R.id.get_number).setOnClickListener(ClickAction(2, this))

        find(R.id.go).setOnClickListener(ClickAction(3, this))
        val where = find(R.id.where) as EditText
        where.addTextChangedListener(SearchWatcher(this))
        where.setOnEditorActionListener(EditorAction(this, 1))

        (find(R.id.brand) as TextView).text = "northgate"
        (find(R.id.login_brand) as TextView).text = "northgate"
        find(R.id.kill_switch).setOnClickListener(ClickAction(4, this))
        find(R.id.block_ads_row).setOnClickListener(BlockAdsClick())
        find(R.id.manage).setOnClickListener(ClickAction(5, this))
        find(R.id.logout).setOnClickListener(ClickAction(7, this))
        (find(R.id.footer) as TextView).setOnClickListener(ClickAction(0, this))

        // The digit strip: sixteen cells, with a wider gap after every fourth.
        val digits = find(R.id.digits) as LinearLayout
        // The gaps are 10dp after cells 3, 7 and 11, none after cell 15, and 3dp elsewhere. That
        // is 66dp of gaps in total, with the rest of the width split evenly by weight.
        for (i in 0 until 16) {
            val cell = View(this).apply { setBackgroundResource(R.drawable.bg_digit) }
            val cellLp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                marginEnd = when {
                    i == 15 -> 0
                    i % 4 == 3 -> dp(10)
                    else -> dp(3)
                }
            }
            digits.addView(cell, cellLp)
        }
    }

    override fun onStart() {
        super.onStart()
        VpnController.listeners += listener
        // The listener is added before ControllerTask(2) is queued.
        VpnController.executor.execute(ControllerTask(2))
        // Checks for an update at most once a day; otherwise shows one already found.
        val onUpdate = MainCallback(this, 0)
        val prefs = getSharedPreferences("dordeno", MODE_PRIVATE)
        val last = prefs.getLong("update_checked_at", 0L)
        // A missing timestamp reads as 0, so the first start always checks. For example, a check
        // 20 hours ago is 72,000,000 ms, which is under 86,400,000, so it is skipped. In that case
        // an already-known channel is still delivered to the footer through Updater.mainHandler.
        if (System.currentTimeMillis() - last >= 86_400_000L) {
            Updater.executor.execute(BackgroundTask(prefs, onUpdate, 2))
        } else if (Updater.latestUpdate != null) {
            Updater.mainHandler.post(CallbackTask(onUpdate, 0))
        }
        // This posts the ticker once; onStop removes any pending run of it.
        handler.post(refreshTicker)
    }

    override fun onStop() {
        // Both are undone before super.onStop(), so callbacks stop with the activity.
        VpnController.listeners -= listener
        handler.removeCallbacks(refreshTicker)
        super.onStop()
    }

    companion object {
        const val NONE = 0

        /** Strips diacritics and lowercases, so a search matches names with or without accents. */
        @JvmStatic
        fun fold(text: String): String {
            // NFD splits an accented letter into a base letter plus combining marks, and \p{M}+
            // deletes the marks. For example, "São Paulo" becomes "sao paulo". Queries and exit
            // names both pass through here, so the two always compare on equal terms.
            val decomposed = Normalizer.normalize(text, Normalizer.Form.NFD)
            return Regex("\\p{M}+").replace(decomposed, "").lowercase()
        }
    }
}
