package my.km.apr.animeapr

import android.Manifest
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlin.math.roundToInt

/**
 * Actividad principal de AnimeAPR en Android. Atiende cuatro canales de Flutter:
 *   - externo (reproductores/abrir/abrirUrl): abrir videos y enlaces con otras apps
 *     mediante FileProvider y el tipo MIME del fichero.
 *   - servicio (progreso/iniciar/parar/notificaciones/pedirNotificaciones/instalar/version):
 *     el servicio de descargas en segundo plano y la instalacion de actualizaciones.
 *   - pantalla (brillo/brilloActual/volumen/volumenActual/mantener): brillo de la ventana,
 *     volumen de media y pantalla encendida.
 *   - media (activar/actualizar/desactivar): la MediaSession para la notificacion de Android
 *     y los botones de los auriculares.
 */
class MainActivity : FlutterActivity() {

    // ----- Canal pantalla — brillo -----
    private fun brilloActual(): Double {
        // A negative window brightness (BRIGHTNESS_OVERRIDE_NONE) means the window follows the
        // system level, so the system setting is read in that case.
        val ventana = getWindow().getAttributes().screenBrightness
        if (ventana >= 0) return ventana.coerceIn(0F, 1F).toDouble()
        try {
            val sistema = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS)
            // The system setting is treated as 0..255, so 128 gives 128 / 255 ≈ 0.50. If it cannot
            // be read, 0.5 is returned.
            return (sistema / 255.0).coerceIn(0.0, 1.0)
        } catch (e: Exception) { return 0.5 }
    }

    // ----- Canal pantalla — el volumen de MEDIA y la pantalla encendida -----
    private fun audio(): AudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun mimeDe(ruta: String): String {
        // The suffix match is case-sensitive: ".MKV" or any unlisted extension falls through to
        // video/mp4.
        if (ruta.endsWith(".mkv")) return "video/x-matroska"
        if (ruta.endsWith(".webm")) return "video/webm"
        if (ruta.endsWith(".avi")) return "video/x-msvideo"
        if (ruta.endsWith(".m4v")) return "video/x-m4v"
        return "video/mp4"
    }

    // ----- Canal externo -----
    private fun abrirExterno(ruta: String, preguntar: Boolean): String {
        try {
            val fichero = File(ruta)
            if (!fichero.exists()) return "ERROR: el fichero no esta en " + ruta
            if (fichero.length() == 0L) {
                // Un 0 bytes casi siempre es descarga a medias que no termino.
                return "ERROR: el fichero esta vacio (0 bytes). Suele ser una descarga a medias."
            }
            // The authority must match the provider declared in the manifest; otherwise this
            // throws IllegalArgumentException, which is handled below.
            val uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", fichero)
            var intento = Intent(Intent.ACTION_VIEW)
            // setDataAndType — pasar data y type por separado (setData + type) los pisa mutuamente.
            intento.setDataAndType(uri, mimeDe(ruta))
            // Lets the receiving app read the content URI without access to the file path.
            intento.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // With the chooser, the user picks the app each time instead of using the default one.
            if (preguntar) intento = Intent.createChooser(intento, "Abrir con...")
            startActivity(intento)
            return "OK: abierto " + fichero.getName() + " (" + fichero.length() + " bytes, " + mimeDe(ruta) + ")"
        } catch (e: ActivityNotFoundException) {
            return "ERROR: este movil no tiene ningun reproductor de video instalado"
        } catch (falta: IllegalArgumentException) {
            return "ERROR: FileProvider no declarado o ruta fuera de su ambito. " +
                "Revisa el <provider> en AndroidManifest.xml. Detalle: " + falta.message
        } catch (e: Exception) {
            return "ERROR: " + e.javaClass.simpleName + ": " + e.message
        }
    }

    // Solo se abren enlaces web (http/https) y mailto:; cualquier otro esquema se rechaza.
    private fun abrirUrl(url: String): String {
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("mailto:")) {
                return "ERROR: solo se abren enlaces http(s) o mailto:, no " + url
            }
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            return "OK: abierto " + url
        } catch (e: ActivityNotFoundException) {
            return "ERROR: este movil no tiene con que abrir el enlace"
        } catch (e: Exception) {
            return "ERROR: " + e.javaClass.simpleName + ": " + e.message
        }
    }

    private fun listarReproductores(): List<String> {
        val lista = ArrayList<String>()
        try {
            val consulta = Intent(Intent.ACTION_VIEW)
            // setDataAndType: ver abrirExterno.
            consulta.setDataAndType(Uri.parse("video/mp4"), "video/*")
            val aptos = getPackageManager().queryIntentActivities(consulta, 0)
            for (app in aptos) {
                val paquete = app.activityInfo.applicationInfo
                lista.add("${paquete.loadLabel(getPackageManager())} (${paquete.packageName})")
            }
        } catch (e: Exception) {
            // Si no se puede consultar, se devuelve lo reunido hasta ese punto.
        }
        // Returns a read-only copy; it may be empty if nothing handles video or the query fails.
        return lista.toList()
    }

    // ----- Canal servicio -----
    private fun versionInstalada(): Map<String, Any> {
        // codigo como Long: longVersionCode desde Android 9 (API 28), versionCode antes.
        val info = getPackageManager().getPackageInfo(getPackageName(), 0)
        val codigo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        // versionName can be null; it is sent as an empty string so Dart always receives a String.
        return mapOf("version" to (info.versionName ?: ""), "codigo" to codigo)
    }

    private fun pedirNotificaciones() {
        // En Android 13+ hace falta permiso para mostrar notificaciones: sin el las barras de
        // progreso del servicio no se verian.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                try {
                    // The request is asynchronous: the caller gets true right away, whether or not
                    // the permission ends up granted.
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 77)
                } catch (e: Exception) {
                    // si no se puede pedir, las notificaciones no saldran
                }
            }
        }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Reads in blocks of DEFAULT_BUFFER_SIZE (8192 bytes), so large APKs are hashed without
        // loading them whole into memory; the loop ends when read returns -1 at end of file.
        FileInputStream(f).use { entrada ->
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            var n = entrada.read(buf)
            while (n > 0) {
                md.update(buf, 0, n)
                n = entrada.read(buf)
            }
        }
        val digerido = md.digest()
        val hex = StringBuilder(digerido.size * 2)
        var i = 0
        while (i < digerido.size) {
            // Masking with 255 turns a signed byte into 0..255 before formatting, so a byte of -1
            // prints as "ff" and not as a negative number; a 32-byte digest gives 64 hex
            // characters.
            hex.append(String.format("%02x", digerido[i].toInt() and 255))
            i += 1
        }
        return hex.toString()
    }

    private fun instalarApk(ruta: String, shaEsperado: String?): String {
        try {
            val apk = File(ruta)
            if (!apk.exists()) return "ERROR: el APK no esta en " + ruta
            if (apk.length() == 0L) return "ERROR: el APK esta vacio (0 bytes)"
            if (shaEsperado != null && !shaEsperado.isBlank()) {
                // The comparison ignores case, so a hash sent in uppercase hex still matches. A
                // null or blank hash skips the check entirely.
                if (!sha256(apk).equals(shaEsperado, ignoreCase = true)) {
                    // El hash del APK descargado no coincide con el esperado.
                    return "ERROR: el APK no coincide con el del servidor. Descargalo otra vez."
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Without this permission the system installer is not launched: the settings
                // screen is opened instead and PERMISO is returned, so the user has to press
                // Install again after granting it.
                if (!getPackageManager().canRequestPackageInstalls()) {
                    // Desde Android 8 instalar APKs necesita el permiso "instalar apps desconocidas".
                    try {
                        val ajustes = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName()))
                        startActivity(ajustes)
                    } catch (e: Exception) {
                        // Se quedara sin ajustes y se devuelve el mensaje con la solucion.
                    }
                    return "PERMISO: activa \"Permitir desde esta fuente\" y vuelve a pulsar Instalar"
                }
            }
            val uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk)
            val intento = Intent(Intent.ACTION_VIEW)
            // setDataAndType: setData y setType por separado se borran el uno al otro.
            intento.setDataAndType(uri, "application/vnd.android.package-archive")
            intento.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK starts the system installer in its own task, outside the activity's task.
            intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intento)
            // Android pide la confirmacion por pantalla; aqui solo se lanza la instalacion.
            return "OK"
        } catch (e: Exception) {
            return "ERROR: " + e.javaClass.simpleName + ": " + e.message
        }
    }

    private fun ponerVolumen(valor: Double): Boolean {
        try {
            val audio = audio()
            val tope = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            audio.setStreamVolume(AudioManager.STREAM_MUSIC,
                (valor.coerceIn(0.0, 1.0) * tope).roundToInt().coerceAtMost(tope), 0)
            return true
        } catch (e: Exception) { return false }
    }

    private fun volumenActual(): Double {
        try {
            val audio = audio()
            val tope = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            if (tope > 0) {
                // Example: level 8 with a maximum of 15 gives ≈ 0.533. A maximum of 0 skips the
                // division and returns 0.
                val nivel = audio.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble() / tope
                return nivel.coerceIn(0.0, 1.0)
            }
        } catch (e: Exception) {
            // si falla, se devuelve 0
        }
        return 0.0
    }

    // ----- Canal media — notificacion de Android + botones de los auriculares -----
    // Publicar metadatos y estado en la MediaSession hace que Android muestre la notificacion
    // y que los botones de los auriculares lleguen a los callbacks de abajo.
    private var sesionMedia: MediaSession? = null
    private var canalMediaFlutter: MethodChannel? = null

    // Avisa a Dart de un boton multimedia pulsado ("play", "pause", "siguiente", "anterior").
    private fun enviarBoton(accion: String) {
        canalMediaFlutter?.invokeMethod("boton", accion, null)
    }

    private fun activarMedia(titulo: String, artista: String, duracionMs: Long, reproduciendo: Boolean) {
        var sesion = sesionMedia
        // The session is created once and reused; later calls only replace its metadata and state.
        if (sesion == null) {
            sesion = MediaSession(this, "AnimeAPR")
            // Recibir los botones de los auriculares y los controles de la notificacion.
            sesion.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
            sesion.setCallback(object : MediaSession.Callback() {
                override fun onPlay() { enviarBoton("play") }
                override fun onPause() { enviarBoton("pause") }
                override fun onSkipToNext() { enviarBoton("siguiente") }
                override fun onSkipToPrevious() { enviarBoton("anterior") }
                override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) { enviarBoton("play") }
            })
            sesionMedia = sesion
        }
        val meta = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, titulo)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artista)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, "AnimeAPR")
        // The duration is only published when it is known (> 0); otherwise the metadata carries no
        // duration.
        if (duracionMs > 0) meta.putLong(MediaMetadata.METADATA_KEY_DURATION, duracionMs)
        sesion.setMetadata(meta.build())
        // The playback state is published before setActive, so the session never goes active
        // without a state. Position starts at 0.
        actualizarMedia(reproduciendo, 0L, duracionMs)
        sesion.setActive(true)
    }

    private fun actualizarMedia(reproduciendo: Boolean, posicionMs: Long, duracionMs: Long) {
        // With no active session, updates are ignored.
        val sesion = sesionMedia ?: return
        val estado = if (reproduciendo) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
        // Velocidad: > 0 hace que Android AVANCE la barra y el tiempo solo entre dos
        // actualizaciones; 0 los deja congelados.
        val velocidad = if (reproduciendo) 1.0F else 0.0F
        val estadoReproduccion = PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE
                or PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT
                or PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO)
            .setState(estado, posicionMs.coerceAtLeast(0L), velocidad)
        if (duracionMs > 0) estadoReproduccion.setBufferedPosition(duracionMs)
        sesion.setPlaybackState(estadoReproduccion.build())
    }

    private fun desactivarMedia() {
        // It is deactivated before release; with no session all three lines do nothing, so calling
        // it twice does no harm.
        sesionMedia?.setActive(false)
        sesionMedia?.release()
        sesionMedia = null
    }

    // ----- Registro de los canales -----

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // El canal de media se guarda porque enviarBoton lo usa fuera de una llamada entrante.
        canalMediaFlutter = MethodChannel(messenger, canalMedia)
        canalMediaFlutter!!.setMethodCallHandler { llamada, resultado ->
            mediaCall(this, llamada, resultado)
        }
        MethodChannel(messenger, canalExterno)
            .setMethodCallHandler { llamada, resultado -> externoCall(this, llamada, resultado) }
        MethodChannel(messenger, canalServicio)
            .setMethodCallHandler { llamada, resultado -> servicioCall(this, llamada, resultado) }
        MethodChannel(messenger, canalPantalla)
            .setMethodCallHandler { llamada, resultado -> pantallaCall(this, llamada, resultado) }
    }

    private fun pantallaCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "brilloActual" -> result.success(activity.brilloActual())
            "brillo" -> {
                val valor = call.argument<Double>("valor")
                // Brightness applies only to this window; the system setting is left unchanged.
                val ventana = activity.getWindow()
                val atributos = ventana.getAttributes()
                // null restaura el brillo del sistema (BRIGHTNESS_OVERRIDE_NONE).
                atributos.screenBrightness =
                    if (valor == null) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                    else valor.toFloat().coerceIn(0F, 1F)
                ventana.setAttributes(atributos)
                result.success(true)
            }
            "volumenActual" -> result.success(activity.volumenActual())
            "volumen" -> {
                // A missing value returns an error and exits the handler without touching the
                // volume.
                val valor = call.argument<Double>("valor") ?: run {
                    result.error("SIN_VALOR", "No se paso el volumen", null)
                    return
                }
                result.success(activity.ponerVolumen(valor))
            }
            "mantener" -> {
                // A missing "activo" counts as false and clears the flag.
                val activo = call.argument<Boolean>("activo") ?: false
                // FLAG_KEEP_SCREEN_ON: la pantalla no se apaga mientras este activo
                val ventana = activity.getWindow()
                if (activo) {
                    ventana.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                else {
                    ventana.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    private fun servicioCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "version" -> result.success(activity.versionInstalada())
            "pedirNotificaciones" -> {
                activity.pedirNotificaciones()
                result.success(true)
            }
            "notificaciones" -> {
                val gestor = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                result.success(gestor.areNotificationsEnabled())
            }
            "iniciar" -> {
                val titulo = call.argument<String>("titulo") ?: "Descargando"
                val texto = call.argument<String>("texto") ?: "Preparando..."
                val total = call.argument<Int>("total") ?: 0
                // Se pide el permiso de notificaciones antes de arrancar el servicio.
                activity.pedirNotificaciones()
                try {
                    ServicioDescargas.iniciar(activity, titulo, texto, total)
                    result.success(true)
                } catch (error: Exception) {
                    // el fallo se devuelve a Dart como error
                    result.error("SERVICIO", error.message, null)
                }
            }
            "progreso" -> {
                val hechos = call.argument<Int>("hechos") ?: 0
                val total = call.argument<Int>("total") ?: 0
                val texto = call.argument<String>("texto") ?: ""
                // Missing values arrive as 0 and an empty text.
                ServicioDescargas.progreso(hechos, total, texto)
                result.success(true)
            }
            "parar" -> {
                ServicioDescargas.parar(activity)
                result.success(true)
            }
            "instalar" -> {
                // A missing or blank path returns SIN_RUTA before anything is checked on disk.
                val ruta = call.argument<String>("ruta")?.takeUnless { it.isBlank() } ?: run {
                    result.error("SIN_RUTA", "No se paso el APK", null)
                    return
                }
                // sha256 opcional: si llega, se comprueba que el APK descargado coincide.
                val sha = call.argument<String>("sha256")
                result.success(activity.instalarApk(ruta, sha))
            }
            else -> result.notImplemented()
        }
    }

    private fun externoCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "reproductores" -> result.success(activity.listarReproductores())
            "abrirUrl" -> {
                val url = call.argument<String>("url")?.takeUnless { it.isBlank() } ?: run {
                    result.error("SIN_URL", "No se paso ninguna url", null)
                    return
                }
                result.success(activity.abrirUrl(url))
            }
            "abrir" -> {
                val ruta = call.argument<String>("ruta")?.takeUnless { it.isBlank() } ?: run {
                    result.error("SIN_RUTA", "No se paso ninguna ruta", null)
                    return
                }
                // selector: preguntar con que app abrir en vez de usar la predeterminada.
                val preguntar = call.argument<Boolean>("selector") ?: false
                result.success(activity.abrirExterno(ruta, preguntar))
            }
            else -> result.notImplemented()
        }
    }

    private fun mediaCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "activar" -> {
                val titulo = call.argument<String>("titulo") ?: "AnimeAPR"
                val artista = call.argument<String>("artista") ?: "AutorEjemplo"
                // The duration arrives as Int milliseconds, up to 2,147,483,647 ms (about 24.8
                // days).
                val duracionMs = call.argument<Int>("duracion")?.toLong() ?: 0L
                val reproduciendo = call.argument<Boolean>("reproduciendo") ?: false
                activity.activarMedia(titulo, artista, duracionMs, reproduciendo)
                result.success(true)
            }
            "actualizar" -> {
                activity.actualizarMedia(
                    call.argument<Boolean>("reproduciendo") ?: false,
                    call.argument<Int>("posicion")?.toLong() ?: 0L,
                    call.argument<Int>("duracion")?.toLong() ?: 0L
                )
                result.success(true)
            }
            "desactivar" -> {
                activity.desactivarMedia()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    // Al cerrar la actividad se suelta la MediaSession.
    override fun onDestroy() {
        // Released before super.onDestroy so that the session does not outlive the activity.
        desactivarMedia()
        super.onDestroy()
    }

    // ----- Nombres de los canales -----

    private val canalExterno = "animeapr/externo"
    private val canalServicio = "animeapr/servicio"
    private val canalPantalla = "animeapr/pantalla"
    private val canalMedia = "animeapr/media"

}
