package com.quaderia.smartursinho

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPag
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPaymentData
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Smart Ursinho — Aplicativo Kiosk Android com Mercado Pago PIX QR Code + Impressora Sunmi
 *
 * PAGAMENTOS (Mercado Pago):
 * - Cartão de Crédito/Débito → Aplicativo Mercado Pago Point (deep link / intent), com fallback PagBank
 * - PIX (QR Code Dinâmico)   → Servidor backend — /api/mercadopago/pix
 *
 * Hardware ESP32: HTTP POST /api/pulse → { "pulses": N, "pulse_ms": 100, "delay_ms": 100, "token": "..." }
 * Backend: POST /api/transactions → Registro de transações.
 * Recibo: Impressora Térmica Sunmi.
 */
class MainActivity : AppCompatActivity() {

    // ─── Views ───────────────────────────────────────────────────────────────
    private lateinit var layoutHome: View
    /**
     * Its visibility is read as "a payment is in progress" by onBackPressed,
     * updateMachinePowerState, the demo approval timer and each PIX polling tick, so hiding it is
     * what stops those paths from acting.
     */
    private lateinit var layoutPayment: View
    private lateinit var layoutSuccess: View
    private lateinit var layoutMachineDisabled: View
    private lateinit var tvStatusPagamento: TextView
    private lateinit var tvSuccessMessage: TextView
    private lateinit var btnCancelarPagamento: Button
    private lateinit var ivLogo: ImageView
    private lateinit var containerOptions: LinearLayout

    // Views de PIX / QR Code Dinâmico
    private lateinit var cardPixQrCode: View
    private lateinit var ivPixQrCode: ImageView
    private lateinit var pbPayment: ProgressBar
    private lateinit var tvPixInstructions: TextView

    // Secret Tap variables
    private var secretTapCount = 0
    private var lastTapTime = 0L

    // ─── State ───────────────────────────────────────────────────────────────
    internal lateinit var prefs: SharedPreferences
    private lateinit var creditDeliveryManager: CreditDeliveryManager
    private var plugPag: PlugPag? = null
    private var transactionThread: Thread? = null
    /**
     * Updated from the server's isMachineEnabled field on every catalog fetch; while false,
     * showPaymentMethodDialog refuses to start a sale even if a catalog card is tapped.
     */
    private var isMachineEnabled = true
    /**
     * The catalog drawn on the home screen. loadLocalOptions and a successful fetchRemoteOptions
     * replace it as a whole, while the admin dialogs edit it in place and then persist it through
     * saveAndSyncLocalOptions.
     */
    internal var playOptions: MutableList<PlayOption> = mutableListOf()

    // Mercado Pago oficial Point Tap
    private val REQUEST_CODE_MP_POINT = 7788
    /**
     * Set by startCardPayment and cleared after a result or a matching return link, so a second
     * result for the same sale finds null and cannot call onPaymentSuccess again.
     */
    private var currentPendingOption: PlayOption? = null
    private var currentPendingMethodName: String = "MERCADO PAGO"
    // Referência aleatória do pagamento pendente, levada nos links de retorno: só o app de pagamento a conhece
    private var currentPaymentRef = ""

    // Indica se o PagBank SDK nativo esta acessivel como fallback do Mercado Pago Point
    private var isPagBankHardwareAvailable = false

    // Configurações de Pix / Mercado Pago QR Code e Polling Online
    internal val pixPollingHandler = Handler(Looper.getMainLooper())

    // Handler e Runnable para a sincronização contínua de hardware/catálogo a cada 30 segundos
    private val syncHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself after each fetch, giving a fetch on resume and then one every 30 s until
     * onPause removes it. Because onCreate also fetches and onResume posts this right away, the
     * catalog is requested twice at startup.
     */
    private val syncRunnable = object : Runnable {
        override fun run() {
            fetchRemoteOptions()
            syncHandler.postDelayed(this, 30000) // 30 segundos
        }
    }

    // Cliente OkHttp reutilizável com timeouts curtos (4 segundos)
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .writeTimeout(4, TimeUnit.SECONDS)
        .build()

    /**
     * Builds the activity in dependency order, then starts the first catalog fetch and update
     * check. The launching intent's link is handled last, but on a fresh start currentPaymentRef
     * is still empty, so any payment link found there is ignored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come first: applyLockTaskIfNeeded, the CreditDeliveryManager lambdas and
        // loadLocalOptions all read this lateinit field.
        prefs = getSharedPreferences("SmartUrsinhoPrefs", Context.MODE_PRIVATE)

        // Modo Quiosque / Tela Cheia nativa (esconde barras)
        hideSystemUI()

        // Ativar Modo Quiosque nativo (impede sair do app pressionando botão Home/Recentes)
        applyLockTaskIfNeeded()

        // The layout views exist only after this call; initViews relies on it.
        setContentView(R.layout.activity_main)

        // Inicializar impressão térmica Sunmi
        SunmiPrintHelper.initSunmiPrinter(this)

        // Inicializar gerenciador de créditos e fila off-line
        creditDeliveryManager = CreditDeliveryManager(
            context = this,
            getEsp32BaseUrl = { getEsp32BaseUrl() },
            getServerUrl = { getFormattedServerUrl() },
            getMachineId = { prefs.getString("machine_id", "") ?: "" },
            getEsp32Token = { prefs.getString("esp32_token", "YOUR_ESP32_TOKEN") ?: "YOUR_ESP32_TOKEN" }
        )

        // initViews must run before anything that touches the lateinit views. loadLocalOptions
        // fills playOptions before renderDynamicOptions draws it, so the cached or default catalog
        // is shown until fetchRemoteOptions replaces it.
        initViews()
        initPlugPag()
        loadLocalOptions()
        renderDynamicOptions()
        setupListeners()
        fetchRemoteOptions()
        checkOtaUpdate()

        // Processar possíveis deep links (smartursinho://) recebidos na inicialização
        handleIncomingPaymentUri(intent?.data)
    }

    /**
     * Focus comes back after dialogs, the payment app or system overlays close, and by then the
     * system bars may be showing again; immersive mode and lock task are reapplied here unless
     * kiosk_mode was switched off in the admin dialog.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            val isKiosk = prefs.getBoolean("kiosk_mode", true)
            if (isKiosk) {
                hideSystemUI()
                applyLockTaskIfNeeded()
            }
        }
    }

    /**
     * Pairs the deprecated fullscreen window flag with immersive-sticky UI flags, so the status
     * and navigation bars stay hidden and only reappear briefly after an edge swipe. Any failure
     * is logged and the screen keeps working with the bars shown.
     */
    private fun hideSystemUI() {
        try {
            @Suppress("DEPRECATION")
            window.setFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            // Modo imersivo nativo
            val decorView = window.decorView
            val uiOptions = (android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            decorView.systemUiVisibility = uiOptions
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reverses hideSystemUI by clearing the fullscreen flag and resetting the UI flags; it is used
     * only when the admin leaves kiosk mode or opens the system settings.
     */
    private fun showSystemUI() {
        try {
            @Suppress("DEPRECATION")
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Pins the task only while kiosk_mode is true (the default). Any exception from startLockTask
     * is logged and ignored, so the app keeps running unpinned rather than crashing.
     */
    private fun applyLockTaskIfNeeded() {
        val isKiosk = prefs.getBoolean("kiosk_mode", true)
        if (isKiosk) {
            try {
                startLockTask()
            } catch (e: Exception) {
                android.util.Log.w("SmartUrsinho", "startLockTask: ${e.message}")
            }
        }
    }

    /**
     * Called from the admin dialog before showing the system bars or opening Settings; errors from
     * stopLockTask are only logged.
     */
    private fun exitLockTaskMode() {
        try {
            stopLockTask()
        } catch (e: Exception) {
            android.util.Log.w("SmartUrsinho", "stopLockTask: ${e.message}")
        }
    }

    /**
     * During a payment, Back behaves like the cancel button. Otherwise it is swallowed with a
     * toast in kiosk mode, and reaches the default handler, which closes the screen, only when
     * kiosk_mode is false.
     */
    override fun onBackPressed() {
        // Impedir botão físico de voltar de fechar o app no quiosque (se layout de pagamento estiver ativo, cancela transação)
        if (layoutPayment.visibility == View.VISIBLE) {
            cancelCurrentTransaction()
        } else {
            val isKiosk = prefs.getBoolean("kiosk_mode", true)
            if (isKiosk) {
                Toast.makeText(this, "🔒 Modo Quiosque Ativo (Tela Bloqueada)", Toast.LENGTH_SHORT).show()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Posting syncRunnable fetches immediately and then starts the 30 s loop. The queue call means
     * credits left pending by CreditDeliveryManager are retried on every return to the foreground,
     * including when the payment app closes.
     */
    override fun onResume() {
        super.onResume()
        // Iniciar Sincronização contínua de hardware / registros a cada 30 segundos
        syncHandler.post(syncRunnable)
        // Tentar despachar créditos represados / fila off-line pendente
        creditDeliveryManager.processPendingQueue()
    }

    /**
     * Stops only the catalog loop; PIX polling runs on its own handler and is not touched here.
     */
    override fun onPause() {
        super.onPause()
        // Parar Loop de Sincronização
        syncHandler.removeCallbacks(syncRunnable)
    }

    /**
     * Every id comes from activity_main; later methods assume all of these lateinit fields are
     * set.
     */
    private fun initViews() {
        layoutHome = findViewById(R.id.layoutHome)
        layoutPayment = findViewById(R.id.layoutPayment)
        layoutSuccess = findViewById(R.id.layoutSuccess)
        layoutMachineDisabled = findViewById(R.id.layoutMachineDisabled)
        tvStatusPagamento = findViewById(R.id.tvStatusPagamento)
        tvSuccessMessage = findViewById(R.id.tvSuccessMessage)
        btnCancelarPagamento = findViewById(R.id.btnCancelarPagamento)
        ivLogo = findViewById(R.id.ivLogo)
        containerOptions = findViewById(R.id.containerOptions)

        // Inicializar views do QR Code PIX
        cardPixQrCode = findViewById(R.id.cardPixQrCode)
        ivPixQrCode = findViewById(R.id.ivPixQrCode)
        pbPayment = findViewById(R.id.pbPayment)
        tvPixInstructions = findViewById(R.id.tvPixInstructions)
    }

    /**
     * Creates the PlugPag wrapper only when its service package is installed. getPackageInfo
     * throws when the package is absent, and the inner catch turns that into false. The outer
     * Throwable catch also covers errors raised while constructing PlugPag, leaving both fields in
     * the unavailable state.
     */
    private fun initPlugPag() {
        try {
            val isPagBankServiceInstalled = try {
                packageManager.getPackageInfo("br.com.obnelia.pagseguro.plugpagservice", 0) != null
            } catch (e: Exception) {
                false
            }

            // Tentamos inicializar o PagBank API SDK apenas se o app do provedor estiver instalado.
            if (isPagBankServiceInstalled) {
                plugPag = PlugPag(this)
                isPagBankHardwareAvailable = true
            } else {
                plugPag = null
                isPagBankHardwareAvailable = false
            }
        } catch (e: Throwable) {
            isPagBankHardwareAvailable = false
            plugPag = null
            e.printStackTrace()
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // Catálogo: Carregamento e Sincronização Local / Remota (Agnóstica de Pagamento)
    // ────────────────────────────────────────────────────────────────────────

    private fun loadLocalOptions() {
        // Null and empty both mean nothing has been cached yet, so the built-in default list is
        // used; otherwise the last list written by fetchRemoteOptions or saveAndSyncLocalOptions
        // is parsed.
        val savedJson = prefs.getString("custom_play_options", "")
        playOptions = if (savedJson.isNullOrEmpty()) {
            PlayOption.getDefaultList().toMutableList()
        } else {
            PlayOption.listFromJson(savedJson).toMutableList()
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // Formatação da URL do Servidor
    // ────────────────────────────────────────────────────────────────────────
    private fun getFormattedServerUrl(rawUrl: String? = null): String {
        // An explicit rawUrl, such as the text currently typed in the admin dialog, takes
        // precedence over the saved server_url.
        var raw = rawUrl ?: prefs.getString("server_url", "http://203.0.113.10:3000") ?: "http://203.0.113.10:3000"
        raw = raw.trim()
        // Mantém HTTPS se informado; do contrário usa HTTP
        val protocol = if (raw.startsWith("https://")) "https://" else "http://"
        var clean = raw.removePrefix("http://").removePrefix("https://").trim()
        
        // Auto-adiciona a porta 3000 se o usuário esqueceu
        if (!clean.contains(":")) {
            clean += ":3000"
        }
        return "$protocol$clean"
    }

    /**
     * Builds a plain-HTTP base from the stored device address, stripping any scheme the admin
     * typed so it is not doubled; both sendPulseWithRetry and CreditDeliveryManager use this.
     */
    private fun getEsp32BaseUrl(): String {
        val rawIp = prefs.getString("", "") ?: ""
        val cleanIp = rawIp.trim().removePrefix("http://").removePrefix("https://")
        return "http://$cleanIp"
    }

    /**
     * Runs the request on an OkHttp background thread, so every UI change goes through
     * runOnUiThread. The power state is applied from any parseable JSON reply, even one without
     * success. The catalog is replaced and cached only when success is true and options is a
     * non-empty array, so an empty list from the server keeps the current catalog. Toasts appear
     * only for the admin-triggered call.
     */
    private fun fetchRemoteOptions(showFeedbackToast: Boolean = false) {
        val serverUrl = getFormattedServerUrl()
        val machineId = prefs.getString("machine_id", "") ?: ""
        
        // Montar URL de Opções (Injetando ID da Máquina para filtrar Loja)
        val fullUrl = "$serverUrl/api/options?machineId=$machineId"
        
        if (showFeedbackToast) {
            Toast.makeText(this, "Conectando a $serverUrl...", Toast.LENGTH_SHORT).show()
        }

        val request = Request.Builder()
            .url(fullUrl)
            .build()

        httpClient.newCall(request).enqueue(object : okhttp3.Callback {
            // Network errors stay silent for the periodic sync, so the kiosk screen does not show
            // a toast every 30 s while the server is down.
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                if (showFeedbackToast) {
                    runOnUiThread {
                        Toast.makeText(this@MainActivity, "Erro Backend: ${e.localizedMessage}\n(Server: $fullUrl)", Toast.LENGTH_LONG).show()
                    }
                }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // A body that is not JSON, such as an HTML error page, throws in JSONObject and
                // lands in the catch below, leaving both the power state and the catalog
                // unchanged.
                val bodyStr = response.body?.string() ?: ""
                try {
                    val json = org.json.JSONObject(bodyStr)
                    
                    // Atualizar Status da Máquina (Ligada/Desligada)
                    val isEnabled = json.optBoolean("isMachineEnabled", true)
                    runOnUiThread {
                        updateMachinePowerState(isEnabled)
                    }

                    if (json.optBoolean("success", false)) {
                        val arr = json.optJSONArray("options")
                        if (arr != null && arr.length() > 0) {
                            val list = mutableListOf<PlayOption>()
                            // Each missing field falls back to a default: id "opt_<index>", title
                            // "Jogada", 1000 cents (R$ 10.00) and 1 pulse.
                            for (i in 0 until arr.length()) {
                                val o = arr.getJSONObject(i)
                                list.add(
                                    PlayOption(
                                        id = o.optString("id", "opt_$i"),
                                        title = o.optString("title", "Jogada"),
                                        subtitle = o.optString("subtitle", ""),
                                        priceCents = o.optInt("priceCents", 1000),
                                        pulses = o.optInt("pulses", 1),
                                        isHighlight = o.optBoolean("isHighlight", false)
                                    )
                                )
                            }
                            // Replaced as a whole rather than mutated. A successful fetch
                            // overwrites any admin edits the server has not stored, and the cache
                            // is rewritten so the same list loads on the next start.
                            playOptions = list.toMutableList()
                            val savedJsonStr = PlayOption.listToJson(playOptions)
                            prefs.edit().putString("custom_play_options", savedJsonStr).apply()
                            
                            runOnUiThread {
                                renderDynamicOptions()
                                if (showFeedbackToast) {
                                    Toast.makeText(this@MainActivity, "Catálogo sincronizado da Loja!", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (showFeedbackToast) {
                        runOnUiThread {
                            Toast.makeText(this@MainActivity, "Erro ao ler o JSON do Backend! (${e.localizedMessage})", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Disabling cancels a running payment first (stops polling, aborts PlugPag), then leaves only
     * the disabled screen visible. Enabling returns to home only on a real transition, from the
     * disabled screen or from a false flag. When the machine is already enabled nothing changes,
     * so the 30 s sync does not interrupt a payment or success screen.
     */
    internal fun updateMachinePowerState(enabled: Boolean) {
        val wasEnabled = isMachineEnabled
        isMachineEnabled = enabled

        if (!enabled) {
            // Forçar saída do modo pagamento se estiver ativo
            if (layoutPayment.visibility == View.VISIBLE) {
                cancelCurrentTransaction()
            }
            layoutMachineDisabled.visibility = View.VISIBLE
            layoutHome.visibility = View.GONE
            layoutPayment.visibility = View.GONE
            layoutSuccess.visibility = View.GONE
        } else {
            // Se passou de desabilitado para habilitado, retorna para a tela Principal
            if (layoutMachineDisabled.visibility == View.VISIBLE || !wasEnabled) {
                layoutMachineDisabled.visibility = View.GONE
                layoutHome.visibility = View.VISIBLE
                layoutPayment.visibility = View.GONE
                layoutSuccess.visibility = View.GONE
            }
        }
    }

    /**
     * Pushes the whole local catalog, with the token in both the body and the x-auth-token header.
     * The reply is only closed and failures are only logged, so if the push fails, the next
     * fetchRemoteOptions can bring the server's older list back and overwrite the edit.
     */
    private fun syncOptionsWithBackend() {
        val serverUrl = getFormattedServerUrl()
        val fullUrl = "$serverUrl/api/options"

        val optionsArray = org.json.JSONArray()
        playOptions.forEach { opt ->
            val o = org.json.JSONObject().apply {
                put("id", opt.id)
                put("title", opt.title)
                put("subtitle", opt.subtitle)
                put("priceCents", opt.priceCents)
                put("pulses", opt.pulses)
                put("isHighlight", opt.isHighlight)
            }
            optionsArray.put(o)
        }

        val token = prefs.getString("esp32_token", "YOUR_ESP32_TOKEN") ?: "YOUR_ESP32_TOKEN"
        val bodyJson = org.json.JSONObject().apply {
            put("options", optionsArray)
            put("token", token)
        }

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = bodyJson.toString().toRequestBody(mediaType)

        val request = Request.Builder()
            .url(fullUrl)
            .addHeader("x-auth-token", token)
            .post(requestBody)
            .build()

        httpClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                response.close()
            }
        })
    }

    /**
     * Rebuilds the home catalog from scratch on each call, one card per option in list order. It
     * touches views, so it must run on the main thread, which is why fetchRemoteOptions calls it
     * inside runOnUiThread.
     */
    internal fun renderDynamicOptions() {
        containerOptions.removeAllViews()

        playOptions.forEach { option ->
            val btnCard = androidx.cardview.widget.CardView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, 0, 18)
                }
                radius = 28f
                cardElevation = 8f
                // Highlighted options get a purple card and the rest a dark slate one; this is the
                // only visual use of isHighlight on the home screen.
                setCardBackgroundColor(Color.parseColor(if (option.isHighlight) "#4C1D95" else "#1E293B"))
                isClickable = true
                isFocusable = true
            }

            val rowLayout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                gravity = Gravity.CENTER_VERTICAL
                setPadding(32, 24, 32, 24)
            }

            // Container de Textos Alinhados à Esquerda
            val textContainer = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 lets the text column take all the space left over after
                // the price, which keeps every price pinned to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }

            // The subtitle line is added only when non-empty, so options without one do not get a
            // blank line above the title.
            if (option.subtitle.isNotEmpty()) {
                val tvSub = TextView(this).apply {
                    text = option.subtitle
                    setTextColor(Color.parseColor("#FBBF24"))
                    textSize = 12f
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                }
                textContainer.addView(tvSub)
            }

            val tvTitle = TextView(this).apply {
                text = option.title
                setTextColor(Color.WHITE)
                textSize = 20f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
            textContainer.addView(tvTitle)

            val tvPrice = TextView(this).apply {
                // Converts cents to reais with the device's default locale, e.g. 1000 cents prints
                // as "R$ 10.00" or "R$ 10,00" depending on that locale.
                text = "R$ %.2f".format(option.priceCents / 100.0)
                setTextColor(Color.parseColor("#4ADE80"))
                textSize = 22f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }

            rowLayout.addView(textContainer)
            rowLayout.addView(tvPrice)
            btnCard.addView(rowLayout)

            // Listener de Clique que abre o seletor de Débito/Crédito/Pix
            btnCard.setOnClickListener {
                // The machine state is checked inside showPaymentMethodDialog, not here, so the
                // click listener itself stays the same across catalog redraws.
                showPaymentMethodDialog(option)
            }

            containerOptions.addView(btnCard)
        }
    }

    /**
     * Both the logo and the disabled screen feed handleSecretTap, so the admin dialog can still be
     * reached while the machine is switched off.
     */
    private fun setupListeners() {
        ivLogo.setOnClickListener { handleSecretTap() }
        layoutMachineDisabled.setOnClickListener { handleSecretTap() }
        btnCancelarPagamento.setOnClickListener { cancelCurrentTransaction() }
    }

    /**
     * Counts taps that arrive less than 600 ms after the previous one, and a slower tap restarts
     * the count at 1. Example: taps at 0, 400, 800, 1200 and 1600 ms give counts 1 to 5, and the
     * fifth opens the password dialog and resets the count to 0.
     */
    private fun handleSecretTap() {
        val now = System.currentTimeMillis()
        if (now - lastTapTime < 600) {
            secretTapCount++
            if (secretTapCount >= 5) {
                secretTapCount = 0
                showAdminPasswordDialog()
            }
        } else {
            secretTapCount = 1
        }
        lastTapTime = now
    }

    // ────────────────────────────────────────────────────────────────────────
    // Caixa de Diálogo de Seleção de Método de Pagamento (Cartões Oficiais MP)
    // ────────────────────────────────────────────────────────────────────────
    private fun showPaymentMethodDialog(option: PlayOption) {
        // Guards against a tap that reaches a catalog card while the power state is off.
        if (!isMachineEnabled) {
            Toast.makeText(this, "⚠️ Máquina temporariamente fora de serviço!", Toast.LENGTH_SHORT).show()
            return
        }

        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_payment_method)
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame behind it.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val tvDialogTitle = dialog.findViewById<TextView>(R.id.tvDialogTitle)
        val tvDialogAmount = dialog.findViewById<TextView>(R.id.tvDialogAmount)
        val btnDebito = dialog.findViewById<Button>(R.id.btnDebito)
        val btnCredito = dialog.findViewById<Button>(R.id.btnCredito)
        val btnPix = dialog.findViewById<Button>(R.id.btnPix)

        tvDialogTitle.text = option.title
        tvDialogAmount.text = "R$ %.2f".format(option.priceCents / 100.0)

        // Each button dismisses the dialog before starting its flow, so the chooser does not stay
        // on top of the payment screen.
        btnDebito.setOnClickListener {
            dialog.dismiss()
            startCardPayment(isCredit = false, option = option)
        }
        btnCredito.setOnClickListener {
            dialog.dismiss()
            startCardPayment(isCredit = true, option = option)
        }
        btnPix.setOnClickListener {
            dialog.dismiss()
            startMercadoPagoPixPayment(option)
        }

        dialog.show()
    }

    // ────────────────────────────────────────────────────────────────────────
    // 1. Ponte Deep Link Mercado Pago Point / Receptor de Volta (Cartão de Crédito/Débito)
    // ────────────────────────────────────────────────────────────────────────

    override fun onNewIntent(intent: android.content.Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIncomingPaymentUri(intent?.data)
    }

    private fun handleIncomingPaymentUri(uri: android.net.Uri?) {
        if (uri == null) return
        android.util.Log.i("SmartUrsinho", "URI recebida: $uri")
        val scheme = uri.scheme
        if (scheme.equals("smartursinho", ignoreCase = true) && uri.host.equals("payment", ignoreCase = true)) {
            if (currentPaymentRef.isEmpty() || uri.getQueryParameter("ref") != currentPaymentRef) return
            val path = uri.path ?: ""
            val statusParam = uri.getQueryParameter("status") ?: uri.getQueryParameter("payment_status") ?: ""
            val isSuccess = path.contains("success") || statusParam.equals("approved", true) || statusParam.equals("success", true)
            val option = currentPendingOption
            if (isSuccess && option != null) {
                val methodLabel = if (currentPendingMethodName.isNotEmpty()) currentPendingMethodName else "MERCADO PAGO CARTÃO"
                onPaymentSuccess(option, methodLabel)
            } else {
                // Avaliação de erro customizado lido no deep link
                if (path.contains("fail") || statusParam.equals("rejected", true) || statusParam.equals("cancelled", true)) {
                    val errorQuery = uri.getQueryParameter("error") ?: "Pagamento de cartão não concluído."
                    onPaymentFailed(errorQuery)
                }
            }
            // Cleared on every matching link, so a later onActivityResult for the same sale finds
            // no option and cannot deliver the credit a second time.
            currentPendingOption = null
        }
    }

    /**
     * Handles only the request code used by startCardPayment. RESULT_OK alone counts as approval,
     * as does an approved or success status extra. Anything else, including backing out with no
     * data, reports failure with the first available error or message extra, then clears the
     * pending option.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_MP_POINT) {
            val option = currentPendingOption
            // Verificação de sucesso: aceitamos tanto parâmetros diretos do MP Point
            // quanto o código RESULT_OK padrão.
            val status = data?.getStringExtra("status") ?: data?.getStringExtra("payment_status") ?: data?.getStringExtra("result") ?: ""
            val isApproved = resultCode == RESULT_OK || status.equals("approved", true) || status.equals("success", true)
            
            if (isApproved && option != null) {
                val methodLabel = if (currentPendingMethodName.isNotEmpty()) currentPendingMethodName else "MERCADO PAGO CARTÃO"
                onPaymentSuccess(option, methodLabel)
            } else {
                val errorMsg = data?.getStringExtra("error") ?: data?.getStringExtra("message") ?: "Pagamento de cartão cancelado ou não concluído."
                onPaymentFailed(errorMsg)
            }
            currentPendingOption = null
        }
    }

    /**
     * Inicia o Cartão físico no terminal Sunmi chamando o App oficial Mercado Pago Point Tap
     */
    private fun startCardPayment(isCredit: Boolean, option: PlayOption) {
        // The label ends up on the success screen, the receipt and the CreditDeliveryManager
        // record, while paymentMethodId goes to the payment app in each launch attempt below.
        val methodLabel = if (isCredit) "MERCADO PAGO CRÉDITO" else "MERCADO PAGO DÉBITO"
        val paymentMethodId = if (isCredit) "credit_card" else "debit_card"
        
        currentPendingOption = option
        currentPendingMethodName = methodLabel
        // A fresh random ref for each sale; the return URLs below carry it, and
        // handleIncomingPaymentUri rejects links that do not.
        currentPaymentRef = java.util.UUID.randomUUID().toString()

        // Demo mode approves the sale locally after 2 s without contacting any payment app.
        val isDemoMode = prefs.getBoolean("demo_mode", false)
        
        // Shows the payment screen with the spinner and hides the PIX views left over from an
        // earlier QR sale.
        layoutHome.visibility = View.GONE
        layoutSuccess.visibility = View.GONE
        layoutPayment.visibility = View.VISIBLE
        pbPayment.visibility = View.VISIBLE
        cardPixQrCode.visibility = View.GONE
        tvPixInstructions.visibility = View.GONE

        tvStatusPagamento.text = if (isDemoMode) {
            "📱 Modo Teste Sunmi ($methodLabel)\nAprovando transação simulada..."
        } else {
            "Aproxime ou insira o cartão na máquina..."
        }

        // The delayed approval fires only if the payment screen is still visible, so cancelling
        // within the 2 s prevents the credit. It uses its own Handler, so stopPixPolling does not
        // remove it.
        if (isDemoMode) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (layoutPayment.visibility == View.VISIBLE) {
                    onPaymentSuccess(option, "$methodLabel (TESTE)")
                }
            }, 2000)
            return
        }

        val amountDoubleVal = option.priceCents / 100.0
        // Locale.US forces a dot decimal separator, e.g. 1000 cents gives 10.0 and "10.00"
        // whatever the device locale.
        val amountStr = String.format(Locale.US, "%.2f", amountDoubleVal)
        // Handed to the payment app as success and fail URLs; when opened they return through
        // onNewIntent or onCreate into handleIncomingPaymentUri.
        val successUrl = "smartursinho://payment/success?ref=$currentPaymentRef"
        val failUrl = "smartursinho://payment/fail?ref=$currentPaymentRef"

        // Tentativa 1: Deep Link oficial Mercado Pago Point (Scheme mpoint:// / point://)
        try {
            // The description and both return URLs go through Uri.encode so their own "?" and "&"
            // do not split the outer query; the amount and method id contain only digits, letters,
            // a dot and an underscore.
            val mpointUriStr = "mpoint://payment?amount=$amountStr&payment_method_id=$paymentMethodId&description=${android.net.Uri.encode("Smart Ursinho")}&caller_id=com.quaderia.smartursinho&success_url=${android.net.Uri.encode(successUrl)}&fail_url=${android.net.Uri.encode(failUrl)}"
            val mpointIntent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(mpointUriStr))
            
            // resolveActivity returns null when no installed app handles the scheme, which moves
            // on to the next attempt instead of throwing ActivityNotFoundException.
            if (packageManager.resolveActivity(mpointIntent, 0) != null) {
                tvStatusPagamento.text = "Iniciando leitor de cartão Mercado Pago..."
                startActivityForResult(mpointIntent, REQUEST_CODE_MP_POINT)
                return
            }
        } catch (e: Exception) {
            android.util.Log.w("SmartUrsinho", "Deep link mpoint falhou: ${e.message}")
        }

        try {
            val pointUriStr = "point://payment?amount=$amountStr&payment_method_id=$paymentMethodId&description=${android.net.Uri.encode("Smart Ursinho")}&caller_id=com.quaderia.smartursinho&success_url=${android.net.Uri.encode(successUrl)}&fail_url=${android.net.Uri.encode(failUrl)}"
            val pointIntent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(pointUriStr))
            
            if (packageManager.resolveActivity(pointIntent, 0) != null) {
                tvStatusPagamento.text = "Iniciando leitor de cartão Mercado Pago..."
                startActivityForResult(pointIntent, REQUEST_CODE_MP_POINT)
                return
            }
        } catch (e: Exception) {
            android.util.Log.w("SmartUrsinho", "Deep link point falhou: ${e.message}")
        }

        // Tentativa 2: Intent oficial do Mercado Pago Point via Action e Package
        val mpIntent = android.content.Intent("com.mercadopago.point.PAYMENT")
        // Explicit action and package; if this does not resolve either, the launcher intents of
        // known packages are tried next.
        mpIntent.setPackage("com.mercadopago.point")
        
        // Parâmetros do MP SDK / Point Tap (Envio em Reais Double e String)
        mpIntent.putExtra("amount", amountDoubleVal) // Double Type in Reais (Ex: 5.00 / 10.00)
        mpIntent.putExtra("amount_string", amountStr) // Redundant String fallback (Ex: "5.00" / "10.00")
        mpIntent.putExtra("payment_method", paymentMethodId) // Compatibilidade string legacy
        mpIntent.putExtra("payment_method_id", paymentMethodId) // Compatibilidade string correta
        mpIntent.putExtra("description", "Smart Ursinho - ${option.title}")
        mpIntent.putExtra("caller_id", "com.quaderia.smartursinho")
        mpIntent.putExtra("success_url", successUrl)
        mpIntent.putExtra("fail_url", failUrl)
        mpIntent.putExtra("installments", 1)

        // Verifica se o SO Android (Sunmi) suporta resolução do intent oficial MP Point
        try {
            if (packageManager.resolveActivity(mpIntent, 0) != null) {
                tvStatusPagamento.text = "Iniciando pagamento no Mercado Pago Point..."
                // Abre a Intent aguardando o resultado assíncrono
                startActivityForResult(mpIntent, REQUEST_CODE_MP_POINT)
                return
            }
        } catch (e: Exception) {
            android.util.Log.w("SmartUrsinho", "Intent Mercado Pago Point falhou: ${e.message}")
        }

        // Tentativa 3: Fallback para o Intent Launcher padrão do pacote Mercado Pago Point
        val knownPointPackages = listOf(
            "com.mercadopago.point",
            "com.mercadopago.smartpos",
            "com.mercadopago.pos"
        )
        // Launches the first package in this list that has a launcher activity, passing the same
        // amount, method and return URLs as extras.
        for (pkg in knownPointPackages) {
            val launchIntent = packageManager.getLaunchIntentForPackage(pkg)
            if (launchIntent != null) {
                // Launcher intents carry FLAG_ACTIVITY_NEW_TASK, and startActivityForResult into a
                // new task delivers a cancelled result at once, so the flag is removed to keep
                // onActivityResult meaningful.
                launchIntent.removeFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                launchIntent.putExtra("amount", amountDoubleVal)
                launchIntent.putExtra("amount_string", amountStr)
                launchIntent.putExtra("payment_method", paymentMethodId)
                launchIntent.putExtra("payment_method_id", paymentMethodId)
                launchIntent.putExtra("description", "Smart Ursinho - ${option.title}")
                launchIntent.putExtra("caller_id", packageName)
                launchIntent.putExtra("success_url", successUrl)
                launchIntent.putExtra("fail_url", failUrl)
                
                tvStatusPagamento.text = "Abrindo Mercado Pago Point..."
                startActivityForResult(launchIntent, REQUEST_CODE_MP_POINT)
                return
            }
        }

        // Se o aplicativo oficial Point / Smart não estiver instalado:
        // Fallback natural para o PagBank SDK se o serviço estiver provisionado, do contrário exibir dialog elegante
        if (isPagBankHardwareAvailable && plugPag != null) {
            // Credit maps to 1 and debit to 2 as the paymentType given to PlugPagPaymentData.
            val paymentType = if (isCredit) 1 else 2
            startPagBankPayment(paymentType, option)
        } else {
            // With no payment app and no PlugPag, the screen goes home and offers PIX or the app
            // store instead.
            showPointAppMissingDialog(methodLabel, option)
        }
    }

    /**
     * Exibe um aviso elegante e profissional (Dialog Customizado) orientando a instalar o app Mercado Pago Point
     */
    private fun showPointAppMissingDialog(methodLabel: String, option: PlayOption) {
        // Runs inside runOnUiThread so it can be called from any thread; it returns to home first
        // so the dialog sits over the catalog rather than the spinner.
        runOnUiThread {
            voltarParaHome()
            val dialogView = layoutInflater.inflate(R.layout.dialog_point_missing, null)
            val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create()

            val tvTitle = dialogView.findViewById<TextView>(R.id.tvMissingTitle)
            val tvDesc = dialogView.findViewById<TextView>(R.id.tvMissingDesc)
            val btnGoPix = dialogView.findViewById<Button>(R.id.btnMissingGoPix)
            val btnDownload = dialogView.findViewById<Button>(R.id.btnMissingDownloadPoint)
            val btnCancel = dialogView.findViewById<Button>(R.id.btnMissingCancel)

            tvTitle.text = "💳 Leitor de Cartão ($methodLabel)"
            tvDesc.text = "Para aceitar pagamentos com Cartão físico (Débito e Crédito), o aplicativo oficial Mercado Pago Point precisa estar instalado nesta máquina Sunmi.\n\nVocê pode pagar com PIX agora em 5 segundos ou baixar o aplicativo Mercado Pago:"

            // Starts PIX for the same option right away, so the customer does not have to pick
            // again.
            btnGoPix.setOnClickListener {
                dialog.dismiss()
                startMercadoPagoPixPayment(option)
            }

            btnDownload.setOnClickListener {
                dialog.dismiss()
                try {
                    val packageName = "com.mercadopago.point"
                    val marketIntent = android.content.Intent(
                        android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse("market://details?id=$packageName")
                    )
                    marketIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(marketIntent)
                } catch (e: Exception) {
                    try {
                        val webIntent = android.content.Intent(
                            android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.mercadopago.point")
                        )
                        webIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(webIntent)
                    } catch (e1: Exception) {
                        Toast.makeText(this@MainActivity, "Não foi possível abrir a loja de aplicativos.", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            btnCancel.setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // 2. Fluxo de Pagamentos Pix via QR Code
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Solicita ao servidor a criação do PIX Mercado Pago e exibe o QR Code dinâmico.
     */
    private fun startMercadoPagoPixPayment(option: PlayOption) {
        // Shows the same payment screen as the card flow, with the spinner up until the QR image
        // arrives.
        layoutHome.visibility = View.GONE
        layoutSuccess.visibility = View.GONE
        layoutPayment.visibility = View.VISIBLE
        pbPayment.visibility = View.VISIBLE
        cardPixQrCode.visibility = View.GONE
        tvPixInstructions.visibility = View.GONE
        tvStatusPagamento.text = "Gerando QR Code PIX..."

        val serverUrl = getFormattedServerUrl()
        val machineId = prefs.getString("machine_id", "") ?: ""
        val fullUrl = "$serverUrl/api/mercadopago/pix"

        // The amount goes in reais as a double, e.g. 1000 cents becomes 10.0, together with the
        // option's pulses and the machine id.
        val bodyJson = org.json.JSONObject().apply {
            put("amount", option.priceCents / 100.0)
            put("description", "Smart Ursinho - ${option.title}")
            put("machineId", machineId)
            put("pulses", option.pulses)
        }

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = bodyJson.toString().toRequestBody(mediaType)

        val request = Request.Builder()
            .url(fullUrl)
            .post(requestBody)
            .build()

        httpClient.newCall(request).enqueue(object : okhttp3.Callback {
            // A connection failure leaves the payment screen at once with a toast; there is no
            // retry here.
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                runOnUiThread {
                    onPaymentFailed("Falha de conexão com o servidor: ${e.localizedMessage}")
                }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                val bodyStr = response.body?.string() ?: ""
                try {
                    val json = org.json.JSONObject(bodyStr)
                    // Accepts either a success flag or any 2xx status. The id falls back to the
                    // current time in ms when the reply has none, and the simulated flag decides
                    // whether polling approves locally.
                    if (json.optBoolean("success", false) || response.isSuccessful) {
                        val qrCodeBase64 = json.optString("qr_code_base64", "")
                        val qrCode = json.optString("qr_code", "")
                        val paymentId = json.optString("id", "${System.currentTimeMillis()}")
                        val isSimulated = json.optBoolean("simulated", false)

                        // A base64 string of 50 characters or fewer is treated as absent and
                        // skipped, which leads to the local generation from the copy-and-paste
                        // code below; a decode error also yields null.
                        runOnUiThread {
                            // Decodificar QR Code recebido ou gerar via biblioteca ZXing localmente
                            val bitmap = if (qrCodeBase64.isNotEmpty() && qrCodeBase64.length > 50) {
                                try {
                                    val base64Data = android.util.Base64.decode(qrCodeBase64, android.util.Base64.DEFAULT)
                                    BitmapFactory.decodeByteArray(base64Data, 0, base64Data.size)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }
                            } else null

                            // Fallback: Se o servidor mandou o código Copia e Cola mas não o Base64, geramos o QR Code local na hora
                            val finalBitmap = bitmap ?: if (qrCode.isNotEmpty()) {
                                generateQrCodeBitmap(qrCode, 500)
                            } else null

                            // Order of preference is the server image, then a QR drawn locally
                            // from the code, then no image at all.
                            if (finalBitmap != null) {
                                ivPixQrCode.setImageBitmap(finalBitmap)
                                cardPixQrCode.visibility = View.VISIBLE
                                tvPixInstructions.visibility = View.VISIBLE
                                pbPayment.visibility = View.GONE
                                tvStatusPagamento.text = "Pague R$ %.2f via PIX".format(option.priceCents / 100.0)
                            } else {
                                // With no image, only the waiting text and spinner are shown, but
                                // status polling still starts below.
                                pbPayment.visibility = View.VISIBLE
                                cardPixQrCode.visibility = View.GONE
                                tvStatusPagamento.text = "Aguardando confirmação do PIX..."
                            }

                            // Iniciar polling contínuo para verificar se o dinheiro caiu no Mercado Pago Server!
                            startPixStatusPolling(paymentId, option, isSimulated)
                        }
                    } else {
                        val errMsg = json.optString("error", "Erro ao gerar PIX.")
                        runOnUiThread {
                            onPaymentFailed(errMsg)
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        onPaymentFailed("Erro ao interpretar PIX: ${e.localizedMessage}")
                    }
                }
            }
        })
    }

    /**
     * True only between startPixStatusPolling and stopPixPolling; every scheduled check tests it
     * first, so a stopped session ends at its next tick.
     */
    internal var isPollingPix = false
    private var currentPixPaymentId: String? = null

    /**
     * Stops any earlier session first, so only one loop exists at a time. A simulated payment
     * approves after 4 s. A real one queries /check/<id> 2 s after start and then 4 s after each
     * reply or failure, and continues until a paid answer, a stopPixPolling call, or the payment
     * screen being hidden.
     */
    private fun startPixStatusPolling(paymentId: String, option: PlayOption, isSimulated: Boolean) {
        stopPixPolling()
        isPollingPix = true
        currentPixPaymentId = paymentId

        // Fluxo simulado de PIX
        if (isSimulated) {
            pixPollingHandler.postDelayed({
                if (isPollingPix && layoutPayment.visibility == View.VISIBLE) {
                    stopPixPolling()
                    onPaymentSuccess(option, "MERCADO PAGO PIX (TESTE)")
                }
            }, 4000) // Aprova simuladamente após 4 segundos visualizando a tela do QR Code!
            return
        }

        val serverUrl = getFormattedServerUrl()
        // A lateinit local lets the Runnable re-post itself from inside its own OkHttp callbacks.
        lateinit var checkRunnable: Runnable
        checkRunnable = Runnable {
            // A check already in flight when stopPixPolling ran can still re-post from its
            // callback; this test makes that late tick exit instead of continuing the loop.
            if (!isPollingPix || layoutPayment.visibility != View.VISIBLE) return@Runnable

            val fullCheckUrl = "$serverUrl/api/mercadopago/check/$paymentId"
            val checkRequest = Request.Builder().url(fullCheckUrl).build()

            httpClient.newCall(checkRequest).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                    // Silencioso durante o polling para não inundar o usuário; tenta de novo em 4 segundos
                    pixPollingHandler.postDelayed(checkRunnable, 4000)
                }

                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    try {
                        val bodyStr = response.body?.string() ?: ""
                        val json = org.json.JSONObject(bodyStr)
                        // Both success and isPaid must be true; anything else, including a body
                        // that is not JSON, schedules another check in 4 s.
                        if (json.optBoolean("success", false) && json.optBoolean("isPaid", false)) {
                            // Stopping before onPaymentSuccess clears pending ticks on the main
                            // thread so no further check runs for this payment.
                            runOnUiThread {
                                stopPixPolling()
                                onPaymentSuccess(option, "MERCADO PAGO PIX")
                            }
                        } else {
                            // Agendar próxima verificação em 4 segundos
                            pixPollingHandler.postDelayed(checkRunnable, 4000)
                        }
                    } catch (e: Exception) {
                        pixPollingHandler.postDelayed(checkRunnable, 4000)
                    }
                }
            })
        }
        // The first status check runs 2 s after the QR is shown.
        pixPollingHandler.postDelayed(checkRunnable, 2000)
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending callback on pixPollingHandler,
     * including a simulated approval. Calls already sent are not cancelled; the isPollingPix test
     * catches their re-posts.
     */
    internal fun stopPixPolling() {
        isPollingPix = false
        currentPixPaymentId = null
        pixPollingHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Gera um Bitmap de QR Code localmente com ZXing, sem chamadas externas.
     */
    private fun generateQrCodeBitmap(content: String, size: Int = 400): Bitmap? {
        // QRCodeWriter returns a bit matrix at least size pixels wide, and each cell is painted
        // black or white one pixel at a time. Any encode error returns null, which
        // startMercadoPagoPixPayment treats as "no image".
        return try {
            val writer = com.google.zxing.qrcode.QRCodeWriter()
            val bitMatrix = writer.encode(
                content,
                com.google.zxing.BarcodeFormat.QR_CODE,
                size,
                size
            )
            val width = bitMatrix.width
            val height = bitMatrix.height
            // RGB_565 uses half the memory of ARGB_8888 and is enough for a two-colour image.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bitmap.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // 3. Processamento de Pagamento com Cartão (PagBank SDK Interno)
    // ────────────────────────────────────────────────────────────────────────

    private fun startPagBankPayment(paymentType: Int, option: PlayOption) {
        val plug = plugPag
        if (plug == null) {
            onPaymentSuccess(option, "PAGBANK")
            return
        }

        // The amount is passed in cents, unlike the card-app intents, which use reais. The
        // reference is made unique with the current time in ms.
        val paymentData = PlugPagPaymentData(
            paymentType,
            option.priceCents,
            1, // 1 parcela à vista
            1,
            "SmartUrsinho_${System.currentTimeMillis()}"
        )

        // The payment runs on its own thread and results are handed back with runOnUiThread. The
        // thread is kept in transactionThread, and cancelCurrentTransaction uses plugPag.abort to
        // stop it.
        transactionThread = Thread {
            try {
                val transactionResult = plug.doPayment(paymentData)
                runOnUiThread {
                    // Result 0 counts as approved; any other code shows PlugPag's message, or a
                    // generic text when it is null.
                    if (transactionResult.result == 0) {
                        onPaymentSuccess(option, "PAGBANK POS")
                    } else {
                        onPaymentFailed(transactionResult.message ?: "Transação Cancelada / Não Autorizada")
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    onPaymentFailed("Erro: ${e.localizedMessage}")
                }
            }
        }
        transactionThread?.start()
    }

    /**
     * Shared by the cancel button, Back and the machine-off path. It stops PIX polling, asks
     * PlugPag to abort ignoring any error, and returns to home.
     */
    private fun cancelCurrentTransaction() {
        stopPixPolling()
        try { plugPag?.abort() } catch (e: Exception) { e.printStackTrace() }
        voltarParaHome()
    }

    // ────────────────────────────────────────────────────────────────────────
    // 4. Sucesso / Acertar o ESP32 via Wi-Fi / Reportar Transação no Backend
    // ────────────────────────────────────────────────────────────────────────

    internal fun onPaymentSuccess(option: PlayOption, paymentMethod: String = "MERCADO PAGO") {
        // Entry point for every approved sale: payment app result, return link, PIX poll, PlugPag,
        // and the demo and simulated timers. Stopping polling here makes a second approval path
        // for the same PIX unlikely to fire.
        stopPixPolling()
        layoutPayment.visibility = View.GONE
        layoutSuccess.visibility = View.VISIBLE
        tvSuccessMessage.text = "Pagamento Aprovado!\nLiberando ${option.pulses} jogada(s)..."

        // 1. Despachar Créditos via Gerenciador de Créditos (com fila off-line)
        val txId = creditDeliveryManager.dispatchCredit(
            pulses = option.pulses,
            amountCents = option.priceCents,
            paymentMethod = paymentMethod,
            itemTitle = option.title,
            callback = object : CreditDeliveryManager.DeliveryCallback {
                // Text updates go through runOnUiThread so these callbacks work whichever thread
                // CreditDeliveryManager calls them on.
                override fun onSuccess(transactionId: String, method: String) {
                    runOnUiThread {
                        tvSuccessMessage.text = "Jogada Liberada com Sucesso! 🎉\n(Via $method)"
                    }
                }
                // The payment stands and the credit stays in CreditDeliveryManager's pending
                // queue, which onResume asks to process.
                override fun onQueuedForRetry(transactionId: String, reason: String) {
                    runOnUiThread {
                        tvSuccessMessage.text = "Pagamento Confirmado!\nCrédito salvo na máquina ($reason)"
                    }
                }
            }
        )

        // 2. Imprimir Recibo Profissional Sunmi
        val isPrinterEnabled = prefs.getBoolean("sunmi_printer_enabled", true)
        // Printing is on unless disabled in the admin dialog; the receipt carries the txId
        // returned by dispatchCredit.
        if (isPrinterEnabled) {
            val companyName = prefs.getString("company_name", "SMART URSINHO") ?: "SMART URSINHO"
            val machineName = prefs.getString("machine_name", "Máquina de Ursinho") ?: "Máquina 01"
            SunmiPrintHelper.printPlayReceipt(
                companyName = companyName,
                machineName = machineName,
                playTitle = option.title,
                pulses = option.pulses,
                priceCents = option.priceCents,
                paymentMethod = paymentMethod,
                txId = txId
            )
        }

        // 3. Voltar para Home após 6 segundos (para o cliente ler a mensagem)
        object : CountDownTimer(6000, 1000) {
            /**
             * Only onFinish is used, returning home 6 s after approval; the one-second ticks do
             * nothing.
             */
            override fun onTick(millis: Long) {}
            override fun onFinish() { voltarParaHome() }
        }.start()
    }

    /**
     * Every failure shows a long toast with the message and returns home; polling is stopped first
     * so a queued tick cannot act after the screen has changed.
     */
    private fun onPaymentFailed(errorMessage: String) {
        stopPixPolling()
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
        voltarParaHome()
    }

    /**
     * Resets the payment screen to its starting look (spinner shown, QR hidden) so the next sale
     * starts clean, then leaves only home visible. It does not check isMachineEnabled, so
     * updateMachinePowerState hides home again after calling it on the disabled path.
     */
    private fun voltarParaHome() {
        stopPixPolling()
        cardPixQrCode.visibility = View.GONE
        tvPixInstructions.visibility = View.GONE
        pbPayment.visibility = View.VISIBLE
        layoutPayment.visibility = View.GONE
        layoutSuccess.visibility = View.GONE
        layoutHome.visibility = View.VISIBLE
    }

    // ────────────────────────────────────────────────────────────────────────
    // 5. Reportes Auxiliares
    // ────────────────────────────────────────────────────────────────────────

    internal fun sendPulseWithRetry(pulses: Int, retriesLeft: Int) {
        // Sends the pulse command to the device's base URL with fixed 100 ms timings and the
        // stored token. On a network failure it waits 1.5 s and retries, so retriesLeft 2 allows
        // at most three attempts; HTTP error replies are only closed, not retried.
        val espBaseUrl = getEsp32BaseUrl()
        val token = prefs.getString("esp32_token", "YOUR_ESP32_TOKEN") ?: "YOUR_ESP32_TOKEN"
        val bodyJson = org.json.JSONObject().apply {
            put("pulses", pulses)
            put("pulse_ms", 100)
            put("delay_ms", 100)
            put("token", token)
        }
        val requestBody = bodyJson.toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val pulseRequest = Request.Builder()
            .url("$espBaseUrl/api/pulse")
            .post(requestBody)
            .build()

        httpClient.newCall(pulseRequest).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                // The retry runs from a main-looper Handler and reads prefs again, so an address
                // changed in between is picked up.
                if (retriesLeft > 0) {
                    Handler(Looper.getMainLooper()).postDelayed({ sendPulseWithRetry(pulses, retriesLeft - 1) }, 1500)
                }
            }
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) { response.close() }
        })
    }

    /**
     * Sends one transaction record with the amount in reais and the token in both the body and the
     * header; failures are only logged and the reply is closed.
     */
    private fun reportTransactionToBackend(option: PlayOption, method: String = "MERCADO PAGO") {
        val serverUrl = getFormattedServerUrl()
        val machineId = prefs.getString("machine_id", "") ?: ""
        val fullUrl = "$serverUrl/api/transactions"
        val token = prefs.getString("esp32_token", "YOUR_ESP32_TOKEN") ?: "YOUR_ESP32_TOKEN"

        val bodyJson = org.json.JSONObject().apply {
            put("machineId", machineId)
            put("machine", "Máquina ($machineId)")
            put("item", option.title)
            put("method", method)
            put("amount", option.priceCents / 100.0)
            put("pulses", option.pulses)
            put("token", token)
        }
        val body = bodyJson.toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder().url(fullUrl).addHeader("x-auth-token", token).post(body).build()

        httpClient.newCall(req).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) { e.printStackTrace() }
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) { response.close() }
        })
    }

    // ────────────────────────────────────────────────────────────────────────
    // Administração Oculta (senha na configuração admin_password, padrão 1234)
    // ────────────────────────────────────────────────────────────────────────

    private fun showAdminPasswordDialog() {
        // Compares the typed text with the stored admin_password, or the built-in default when
        // none is saved; a match replaces this dialog with the settings dialog.
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_admin_login)
        val etPass = dialog.findViewById<EditText>(R.id.etAdminPass)
        val btnEntrar = dialog.findViewById<Button>(R.id.btnAdminEntrar)

        // A wrong password only shows a toast and keeps the dialog open, with no limit on
        // attempts.
        btnEntrar.setOnClickListener {
            val pass = etPass.text.toString()
            if (pass == prefs.getString("admin_password", "1234")) {
                dialog.dismiss()
                showNetworkConfigDialog()
            } else {
                Toast.makeText(this, "Senha incorreta!", Toast.LENGTH_SHORT).show()
            }
        }
        dialog.show()
    }

    /**
     * Loads every setting from prefs into the form. Most edits are saved only when Close is
     * pressed, but the pulse test saves the device address and token immediately, and option edits
     * save at once through saveAndSyncLocalOptions.
     */
    private fun showNetworkConfigDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_admin_settings)

        val etEspIp = dialog.findViewById<EditText>(R.id.etAdminEspIp)
        val etServerUrl = dialog.findViewById<EditText>(R.id.etAdminServerUrl)
        val etMachineId = dialog.findViewById<EditText>(R.id.etAdminMachineId)
        val etEspToken = dialog.findViewById<EditText>(R.id.etAdminEspToken)
        val cbDemo = dialog.findViewById<CheckBox>(R.id.cbAdminDemoMode)
        val cbPrinter = dialog.findViewById<CheckBox>(R.id.cbAdminSunmiPrinter)
        val cbKiosk = dialog.findViewById<CheckBox>(R.id.cbAdminKioskMode)
        val btnExitKiosk = dialog.findViewById<Button>(R.id.btnAdminExitKiosk)
        val btnAndroidSettings = dialog.findViewById<Button>(R.id.btnAdminAndroidSettings)
        val btnTestPrinter = dialog.findViewById<Button>(R.id.btnAdminTestPrinter)
        val btnTestPulse = dialog.findViewById<Button>(R.id.btnAdminTestPulse)
        val btnAddOption = dialog.findViewById<Button>(R.id.btnAdminAddOption)
        val containerAdminOptions = dialog.findViewById<LinearLayout>(R.id.layoutAdminOptionsList)
        val btnClose = dialog.findViewById<Button>(R.id.btnAdminClose)

        // Carregar valores salvos
        etEspIp.setText(prefs.getString("", ""))
        etServerUrl.setText(prefs.getString("server_url", "http://203.0.113.10:3000"))
        // Several lookups use ?. and fall back to defaults on save, so the dialog still works with
        // a layout that lacks these views.
        etMachineId?.setText(prefs.getString("machine_id", ""))
        etEspToken?.setText(prefs.getString("esp32_token", "YOUR_ESP32_TOKEN"))
        cbDemo.isChecked = prefs.getBoolean("demo_mode", false)
        cbPrinter?.isChecked = prefs.getBoolean("sunmi_printer_enabled", true)
        cbKiosk?.isChecked = prefs.getBoolean("kiosk_mode", true)

        // Listener para sair do Kiosk
        btnExitKiosk?.setOnClickListener {
            // Turns kiosk mode off in prefs at once, so onWindowFocusChanged and onBackPressed
            // stop re-locking; Close then saves the unticked checkbox unless the admin ticks it
            // again.
            prefs.edit().putBoolean("kiosk_mode", false).apply()
            cbKiosk?.isChecked = false
            exitLockTaskMode()
            showSystemUI()
            Toast.makeText(this, "🔓 Modo Quiosque pausado. Barras do Android liberadas!", Toast.LENGTH_SHORT).show()
        }

        // Listener para abrir as configurações nativas do Android
        btnAndroidSettings?.setOnClickListener {
            try {
                // Lock task mode restricts which other apps may start, so it is ended before
                // Settings opens. When focus returns, onWindowFocusChanged locks again if
                // kiosk_mode is still true.
                exitLockTaskMode()
                showSystemUI()
                startActivity(android.content.Intent(android.provider.Settings.ACTION_SETTINGS))
            } catch (e: Exception) {
                Toast.makeText(this, "Não foi possível abrir configurações: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }

        // Refrescar lista de opções na dialog de admin.
        fun refreshAdminOptions() {
            // A local function, so the edit and delete callbacks can redraw this list in place
            // after playOptions changes.
            containerAdminOptions.removeAllViews()
            playOptions.forEach { opt ->
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { setMargins(0, 4, 0, 8) }
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(12, 10, 12, 10)
                    setBackgroundColor(Color.parseColor("#334155"))
                }

                val layoutInfo = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }

                val tvName = TextView(this).apply {
                    text = opt.title
                    setTextColor(Color.WHITE)
                    textSize = 14f
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                }
                val tvPrice = TextView(this).apply {
                    text = "R$ %.2f | %d pulso(s)".format(opt.priceCents / 100.0, opt.pulses)
                    setTextColor(Color.parseColor("#CBD5E1"))
                    textSize = 12f
                }
                layoutInfo.addView(tvName)
                layoutInfo.addView(tvPrice)

                val btnEdit = Button(this).apply {
                    text = "Editar"
                    textSize = 12f
                    // These sizes are raw pixels, not dp, so buttons look smaller on dense
                    // screens.
                    layoutParams = LinearLayout.LayoutParams(90, 80).apply { setMargins(4, 0, 4, 0) }
                    setBackgroundColor(Color.parseColor("#2563EB"))
                    setTextColor(Color.WHITE)
                }
                btnEdit.setOnClickListener {
                    showEditOptionDialog(opt) { refreshAdminOptions() }
                }

                val btnDelete = Button(this).apply {
                    text = "Excluir"
                    textSize = 12f
                    layoutParams = LinearLayout.LayoutParams(90, 80)
                    setBackgroundColor(Color.parseColor("#DC2626"))
                    setTextColor(Color.WHITE)
                }
                btnDelete.setOnClickListener {
                    // Refuses to delete the last option, so an admin delete cannot leave the home
                    // screen without any card.
                    if (playOptions.size <= 1) {
                        Toast.makeText(this, "Mantenha ao menos 1 opção!", Toast.LENGTH_SHORT).show()
                    } else {
                        // Removal is followed by the same save, server push and home redraw as an
                        // edit, then this list is rebuilt.
                        playOptions.remove(opt)
                        saveAndSyncLocalOptions()
                        refreshAdminOptions()
                    }
                }

                row.addView(layoutInfo)
                row.addView(btnEdit)
                row.addView(btnDelete)
                containerAdminOptions.addView(row)
            }
        }
        refreshAdminOptions()

        btnAddOption.setOnClickListener {
            showEditOptionDialog(null) { refreshAdminOptions() }
        }

        // Testar Impressora Térmica Sunmi
        btnTestPrinter?.setOnClickListener {
            // Uses the typed machine id without saving it; the fallback applies only when the
            // field itself is missing from the layout.
            val mId = etMachineId?.text?.toString()?.trim() ?: "Máquina 01"
            Toast.makeText(this, "Enviando impressão de teste na Sunmi...", Toast.LENGTH_SHORT).show()
            SunmiPrintHelper.printTestReceipt(mId)
        }

        // Testar Pulso Real no ESP32
        btnTestPulse.setOnClickListener {
            val espIp = etEspIp.text.toString().trim()
            val token = etEspToken?.text?.toString()?.trim() ?: "YOUR_ESP32_TOKEN"
            // Saves the address and token first, because sendPulseWithRetry reads them from prefs;
            // an empty token is replaced by the same default used elsewhere.
            prefs.edit().putString("", espIp).putString("esp32_token", token.ifEmpty { "YOUR_ESP32_TOKEN" }).apply()
            Toast.makeText(this, "Enviando pulso para http://$espIp/api/pulse...", Toast.LENGTH_SHORT).show()
            // One pulse with up to two retries, i.e. at most three attempts.
            sendPulseWithRetry(1, 2)
        }

        // Configurar e acionar Atualização OTA (Over-the-Air) Manual
        val btnCheckOta = dialog.findViewById<Button>(R.id.btnAdminCheckOta)
        btnCheckOta?.setOnClickListener {
            val rawServerUrl = etServerUrl.text.toString().trim()
            Toast.makeText(this, "Verificando atualizações no servidor...", Toast.LENGTH_SHORT).show()
            // Checks against the URL currently typed, formatted the same way as the saved one,
            // without saving it.
            OtaUpdater.checkUpdate(this, getFormattedServerUrl(rawServerUrl)) { updateInfo ->
                if (updateInfo != null && !isFinishing) {
                    dialog.dismiss() // Fechar configurações para exibir o alert
                    OtaUpdater.showUpdateDialog(this@MainActivity, updateInfo)
                } else {
                    Toast.makeText(this, "O aplicativo já está na versão mais recente!", Toast.LENGTH_SHORT).show()
                }
            }
        }

        btnClose.setOnClickListener {
            val espIp = etEspIp.text.toString().trim()
            val serverUrl = etServerUrl.text.toString().trim()
            // The machine id is stored upper-cased, and that form is what catalog fetches and PIX
            // requests send.
            val machineId = etMachineId?.text?.toString()?.trim()?.uppercase() ?: ""
            val token = etEspToken?.text?.toString()?.trim() ?: "YOUR_ESP32_TOKEN"
            val isDemoOn = cbDemo.isChecked
            val isPrinterOn = cbPrinter?.isChecked ?: true
            val isKioskOn = cbKiosk?.isChecked ?: true

            prefs.edit()
                .putString("", espIp)
                .putString("server_url", serverUrl)
                .putString("server_ip", serverUrl) // Compatibilidade
                .putString("machine_id", machineId)
                .putString("esp32_token", token.ifEmpty { "YOUR_ESP32_TOKEN" })
                .putBoolean("demo_mode", isDemoOn)
                .putBoolean("sunmi_printer_enabled", isPrinterOn)
                .putBoolean("kiosk_mode", isKioskOn)
                .apply()

            // Aplicar ou sair do modo quiosque conforme a opção
            if (isKioskOn) {
                hideSystemUI()
                applyLockTaskIfNeeded()
            } else {
                exitLockTaskMode()
                showSystemUI()
            }

            // Re-fetches with toasts so the admin sees straight away whether the new server URL
            // and machine id work.
            fetchRemoteOptions(showFeedbackToast = true)
            dialog.dismiss()
        }

        dialog.show()
    }

    // ────────────────────────────────────────────────────────────────────────
    // Over-The-Air (OTA) Auto Updater
    // ────────────────────────────────────────────────────────────────────────

    private fun checkOtaUpdate() {
        // Runs once from onCreate against the saved server URL; no dialog is shown when there is
        // no update or the activity is finishing.
        val serverUrl = getFormattedServerUrl()
        OtaUpdater.checkUpdate(this, serverUrl) { updateInfo ->
            if (updateInfo != null && !isFinishing) {
                OtaUpdater.showUpdateDialog(this@MainActivity, updateInfo)
            }
        }
    }

    /**
     * Handles both adding and editing: a null optionToEdit means add. onSaved lets the admin list
     * redraw after the catalog has been saved.
     */
    private fun showEditOptionDialog(optionToEdit: PlayOption?, onSaved: () -> Unit) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_edit_option)

        val tvDialogTitle = dialog.findViewById<TextView>(R.id.tvEditOptionDialogTitle)
        val etTitle = dialog.findViewById<EditText>(R.id.etEditOptionTitle)
        val etSubtitle = dialog.findViewById<EditText>(R.id.etEditOptionSubtitle)
        val etPrice = dialog.findViewById<EditText>(R.id.etEditOptionPrice)
        val etPulses = dialog.findViewById<EditText>(R.id.etEditOptionPulses)
        val cbHighlight = dialog.findViewById<CheckBox>(R.id.cbEditOptionHighlight)
        val btnCancel = dialog.findViewById<Button>(R.id.btnEditOptionCancel)
        val btnSave = dialog.findViewById<Button>(R.id.btnEditOptionSave)

        if (optionToEdit != null) {
            tvDialogTitle.text = "Editar Opção"
            etTitle.setText(optionToEdit.title)
            etSubtitle.setText(optionToEdit.subtitle)
            etPrice.setText("%.2f".format(optionToEdit.priceCents / 100.0).replace(',', '.'))
            etPulses.setText(optionToEdit.pulses.toString())
            cbHighlight.isChecked = optionToEdit.isHighlight
        } else {
            tvDialogTitle.text = "Nova Opção"
            // Defaults for a new option grow with the list size; with 3 options it proposes "4
            // JOGADAS", 4 pulses and a price of 4 × 4.5 = 18.00.
            etTitle.setText("${playOptions.size + 1} JOGADAS")
            etSubtitle.setText("")
            etPrice.setText("%.2f".format((playOptions.size + 1).toDouble() * 4.5).replace(',', '.'))
            etPulses.setText((playOptions.size + 1).toString())
            cbHighlight.isChecked = false
        }

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnSave.setOnClickListener {
            val title = etTitle.text.toString().trim()
            val priceStr = etPrice.text.toString().replace(',', '.')
            // An unparseable price becomes 5.00. Rounding avoids truncation: 0.29 × 100 gives
            // 28.999…, which rounds to 29 cents instead of becoming 28.
            val priceCents = Math.round((priceStr.toDoubleOrNull() ?: 5.0) * 100).toInt()
            val pulsesStr = etPulses.text.toString()
            val pulses = pulsesStr.toIntOrNull() ?: 1

            if (title.isEmpty()) {
                Toast.makeText(this, "Digite o título da opção!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (optionToEdit != null) {
                // Looks the option up by id, since a server fetch may have replaced the list while
                // the dialog was open; if the id is gone, nothing is changed but save and onSaved
                // still run.
                val index = playOptions.indexOfFirst { it.id == optionToEdit.id }
                if (index != -1) {
                    playOptions[index] = optionToEdit.copy(
                        title = title,
                        subtitle = etSubtitle.text.toString().trim(),
                        priceCents = priceCents,
                        pulses = pulses,
                        isHighlight = cbHighlight.isChecked
                    )
                }
            } else {
                // New ids are the current time in ms.
                val newOption = PlayOption(
                    id = System.currentTimeMillis().toString(),
                    title = title,
                    subtitle = etSubtitle.text.toString().trim(),
                    priceCents = priceCents,
                    pulses = pulses,
                    isHighlight = cbHighlight.isChecked
                )
                playOptions.add(newOption)
            }

            // Saves, redraws home and pushes to the server before the admin list is refreshed
            // through onSaved.
            saveAndSyncLocalOptions()
            onSaved.invoke()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * The single write path for admin changes. It caches the JSON under the key loadLocalOptions
     * reads, redraws the home catalog, then pushes the same list to the server. The JSON fields
     * match those built in syncOptionsWithBackend and read back by PlayOption.listFromJson on the
     * next start.
     */
    private fun saveAndSyncLocalOptions() {
        val arr = org.json.JSONArray()
        playOptions.forEach { opt ->
            val o = org.json.JSONObject().apply {
                put("id", opt.id)
                put("title", opt.title)
                put("subtitle", opt.subtitle)
                put("priceCents", opt.priceCents)
                put("pulses", opt.pulses)
                put("isHighlight", opt.isHighlight)
            }
            arr.put(o)
        }
        prefs.edit().putString("custom_play_options", arr.toString()).apply()
        renderDynamicOptions()
        syncOptionsWithBackend()
    }
}
