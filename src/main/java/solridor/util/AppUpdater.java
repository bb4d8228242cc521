/*
 * Checks for, downloads and installs application updates. fetchManifest reads a JSON manifest from
 * the configured update URL, and resolve merges it with a separately reported version into the
 * single update to offer. download streams the installer to the temp folder with progress
 * callbacks and an optional SHA-256 check. applyAndRestart then starts a batch script that waits
 * for the running jar to be released, runs the installer silently and relaunches the app. Versions
 * compare numerically, one dot-separated segment at a time.
 */
package solridor.util;

import com.google.gson.Gson;

import solridor.model.GlobalApp;
import solridor.model.UpdateManifest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;

public final class AppUpdater {

    private static final Gson GSON = new Gson();
    /**
     * The read timeout applies to each read and is long (ten minutes) so large installers survive
     * slow links.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 10 * 60 * 1000;
    private static final int BUFFER = 64 * 1024;

    private AppUpdater() {}


    /**
     * Off in local mode or when no update URL is configured.
     */
    public static boolean isEnabled() {
        if (Parametros.isLocal()) return false;
        String url = Parametros.getUpdateUrl();
        return url != null && !url.trim().isEmpty();
    }

    public static String currentVersion() {
        return formatVersion(GlobalApp.appVersion);
    }

    public static UpdateManifest fetchManifest() {
        String raw = Parametros.getUpdateUrl();
        if (raw == null || raw.trim().isEmpty()) return null;
        String url = raw.trim();
        // A URL ending in a slash is treated as a folder and gets the default manifest name; any
        // other URL is used as given.
        if (url.endsWith("/")) url = url + "latest.json";
        try {
            String json = readUtf8(url);
            if (json == null || json.trim().isEmpty()) return null;
            UpdateManifest manifest = GSON.fromJson(json, UpdateManifest.class);
            // A manifest without a version counts as none; every failure is logged and returns
            // null instead of throwing.
            if (manifest == null || manifest.getVersion() == null) return null;
            AppFileLogger.info("AppUpdater", "Manifiesto remoto version " + manifest.getVersion());
            return manifest;
        } catch (Exception ex) {
            AppFileLogger.warning("AppUpdater", "No se pudo leer latest.json: " + ex.getMessage());
            return null;
        }
    }

    /**
     * The remote manifest qualifies only if it is newer than the current version and has a
     * download URL. A newer apiVersion makes the update mandatory: it marks that manifest, or
     * builds one from inferSetupUrl. Example: with current 3.2, no remote and api 3.4, the result
     * is a mandatory 3.4 entry. With neither newer, the result is null.
     */
    public static UpdateManifest resolve(String apiVersion, UpdateManifest remote) {
        String current = currentVersion();
        UpdateManifest result = null;
        if (remote != null && isNewer(remote.getVersion(), current) && remote.hasDownloadUrl()) {
            result = remote;
        }
        if (apiVersion != null && isNewer(apiVersion, current)) {
            if (result == null) {
                String url = inferSetupUrl(apiVersion);
                if (url != null) {
                    result = new UpdateManifest();
                    result.setVersion(apiVersion);
                    result.setUrl(url);
                    result.setMandatory(true);
                    result.setNotes("Hay una nueva version de Factux.");
                }
            } else {
                result.setMandatory(true);
            }
        }
        return result;
    }

    public static boolean isNewer(String remote, String local) {
        return compareVersions(remote, local) > 0;
    }

    public interface ProgressCallback {
        void onStatus(String text);
        void onProgress(long downloaded, long total);
    }

    /**
     * Writes to a ".part" file and gives it the final name only after the read and the hash check.
     * Throws on a missing URL, a non-2xx status, a hash mismatch or an I/O error.
     */
    public static File download(UpdateManifest manifest, ProgressCallback cb) throws Exception {
        if (manifest == null || !manifest.hasDownloadUrl()) {
            throw new IllegalArgumentException("No hay URL de instalador.");
        }
        File dest = new File(System.getProperty("java.io.tmpdir"),
                "FactuxSetup_v" + sanitize(manifest.getVersion()) + ".exe");
        File part = new File(dest.getAbsolutePath() + ".part");

        if (cb != null) cb.onStatus("Descargando actualizacion...");

        HttpURLConnection conn = open(manifest.getUrl());
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IllegalStateException("No se pudo descargar el instalador (HTTP " + code + ").");
        }
        // This is -1 when the server sends no length, and callbacks then receive -1 as the total.
        long total = conn.getContentLength();
        try (InputStream in = new BufferedInputStream(conn.getInputStream(), BUFFER);
             BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(part), BUFFER)) {
            byte[] buf = new byte[BUFFER];
            long downloaded = 0;
            int n;
            long lastNotify = 0;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                downloaded += n;
                // Reports about every 256 KiB, and also when the count reaches the announced
                // length.
                if (cb != null && (downloaded - lastNotify > 256 * 1024 || downloaded == total)) {
                    lastNotify = downloaded;
                    cb.onProgress(downloaded, total);
                }
            }
            // The final report runs even when the total is unknown.
            if (cb != null) cb.onProgress(downloaded, total);
        } finally {
            conn.disconnect();
        }

        String expected = manifest.getSha256();
        // Checked only when the manifest gives a hash; the expected value is trimmed and compared
        // without regard to case.
        if (expected != null && !expected.trim().isEmpty()) {
            if (cb != null) cb.onStatus("Verificando archivo...");
            String actual = sha256(part);
            if (!expected.trim().equalsIgnoreCase(actual)) {
                part.delete();
                throw new IllegalStateException("El instalador descargado no coincide (SHA-256).");
            }
        }
        // A file that cannot be deleted now is scheduled for deletion at exit; the copy below
        // overwrites it if the rename fails.
        if (dest.exists() && !dest.delete()) dest.deleteOnExit();
        // renameTo can fail, for example across file systems; copying then deleting the part file
        // is the fallback.
        if (!part.renameTo(dest)) {
            Files.copy(part.toPath(), dest.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            part.delete();
        }
        return dest;
    }

    /**
     * Writes a batch script to the temp folder and starts it through cmd.exe in the working
     * directory, which the script treats as the application folder. It returns without waiting for
     * the script.
     */
    public static void applyAndRestart(File setup) throws Exception {
        File appDir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        File script = File.createTempFile("factux-apply-", ".cmd");
        PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(script),
                StandardCharsets.UTF_8), true);
        try {
            w.println("@echo off");
            // Started without an argument, the script relaunches itself minimized in its own
            // window with "go" and exits, so the update runs detached from the launching process.
            w.println("if \"%~1\"==\"\" (");
            w.println("  start \"FactuxUpdate\" /min \"%~f0\" go");
            w.println("  exit /b 0");
            w.println(")");
            w.println("setlocal EnableExtensions");
            w.println("set \"SETUP=" + setup.getAbsolutePath() + "\"");
            w.println("set \"APPDIR=" + appDir.getAbsolutePath() + "\"");
            w.println("set /a N=0");
            // Renaming a jar to its own name fails while another process holds it open, so each
            // pass tests for a lock. It retries up to 20 times with roughly one-second pauses,
            // then installs anyway.
            w.println(":waitlock");
            w.println("set /a N+=1");
            w.println("if %N% GTR 20 goto install");
            w.println("set \"LOCKED=\"");
            w.println("if exist \"%APPDIR%\\Factux.jar\" (");
            w.println("  ren \"%APPDIR%\\Factux.jar\" \"Factux.jar\" >nul 2>&1");
            w.println("  if errorlevel 1 set \"LOCKED=1\"");
            w.println(")");
            w.println("if exist \"%APPDIR%\\SolriDor.jar\" (");
            w.println("  ren \"%APPDIR%\\SolriDor.jar\" \"SolriDor.jar\" >nul 2>&1");
            w.println("  if errorlevel 1 set \"LOCKED=1\"");
            w.println(")");
            w.println("if defined LOCKED (");
            w.println("  ping 127.0.0.1 -n 2 >nul");
            w.println("  goto waitlock");
            w.println(")");

            w.println(":install");
            w.println("if not exist \"%SETUP%\" exit /b 1");
            // Silent installer run into the application folder, closing applications that still
            // hold its files.
            w.println("\"%SETUP%\" /VERYSILENT /SUPPRESSMSGBOXES /NORESTART /FORCECLOSEAPPLICATIONS /CLOSEAPPLICATIONS /DIR=\"%APPDIR%\"");

            w.println("set \"RUNDIR=%APPDIR%\"");
            // Prefers the install location recorded in the per-user uninstall registry entry; the
            // next line falls back to the application folder when no bundled javaw.exe is there.
            w.println("for /f \"skip=2 tokens=1,2*\" %%A in ('reg query \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{FACTUX-CR-ELECTRIC-POS-APP}_is1\" /v InstallLocation 2^>nul') do if /I \"%%A\"==\"InstallLocation\" set \"RUNDIR=%%C\"");
            w.println("if not exist \"%RUNDIR%\\jre\\bin\\javaw.exe\" set \"RUNDIR=%APPDIR%\"");
            w.println("if exist \"%RUNDIR%\\jre\\bin\\javaw.exe\" (");
            w.println("  cd /d \"%RUNDIR%\"");
            w.println("  if exist \"%RUNDIR%\\Factux.jar\" (");
            w.println("    start \"\" \"%RUNDIR%\\jre\\bin\\javaw.exe\" -Dfile.encoding=UTF-8 -Duser.language=es -Duser.country=CR -Xms256m -Xmx1024m -jar \"%RUNDIR%\\Factux.jar\"");
            w.println("  ) else if exist \"%RUNDIR%\\SolriDor.jar\" (");
            w.println("    start \"\" \"%RUNDIR%\\jre\\bin\\javaw.exe\" -Dfile.encoding=UTF-8 -Duser.language=es -Duser.country=CR -Xms256m -Xmx1024m -jar \"%RUNDIR%\\SolriDor.jar\"");
            w.println("  )");
            w.println(")");
            // Removes the installer, then the script itself through %~f0.
            w.println("del /q \"%SETUP%\" >nul 2>&1");
            w.println("del /q \"%~f0\" >nul 2>&1");
        } finally {
            w.close();
        }
        AppFileLogger.info("AppUpdater", "Aplicando instalador " + setup.getAbsolutePath());
        new ProcessBuilder("cmd.exe", "/c", script.getAbsolutePath()).directory(appDir).start();
    }

    /**
     * Cuts a trailing manifest name from the configured URL, ensures a trailing slash and appends
     * the versioned setup file name, so "base/latest.json" and "base" give the same URL. Returns
     * null when no URL is configured.
     */
    public static String inferSetupUrl(String version) {
        String base = Parametros.getUpdateUrl();
        if (base == null || base.trim().isEmpty()) return null;
        base = base.trim();
        if (base.endsWith("latest.json")) {
            base = base.substring(0, base.length() - "latest.json".length());
        }
        if (!base.endsWith("/")) base = base + "/";
        return base + "FactuxSetup_v" + version + ".exe";
    }

    /**
     * Drops the ".0" that Double prints for whole numbers: 3.0 gives "3", while 3.25 stays "3.25".
     */
    public static String formatVersion(Double version) {
        if (version == null) return "";
        String texto = String.valueOf(version);
        if (texto.endsWith(".0")) return texto.substring(0, texto.length() - 2);
        return texto;
    }

    /**
     * Missing trailing segments count as zero, so "3.2" equals "3.2.0", and segments compare as
     * numbers, so "3.10" is newer than "3.9". Returns -1, 0 or 1.
     */
    static int compareVersions(String remote, String local) {
        int[] r = parts(remote);
        int[] l = parts(local);
        int n = Math.max(r.length, l.length);
        for (int i = 0; i < n; i++) {
            int rv = i < r.length ? r[i] : 0;
            int lv = i < l.length ? l[i] : 0;
            if (rv != lv) return rv < lv ? -1 : 1;
        }
        return 0;
    }

    /**
     * Commas act as dots and non-digits are dropped in each segment: "v3,2b" gives [3, 2]. Empty
     * or overflowing segments become 0, and null gives no segments, which equals all zeros.
     */
    private static int[] parts(String version) {
        if (version == null) return new int[0];
        String cleaned = version.trim().replace(',', '.');
        String[] bits = cleaned.split("\\.");
        int[] out = new int[bits.length];
        for (int i = 0; i < bits.length; i++) {
            String bit = bits[i].replaceAll("[^0-9]", "");
            if (bit.isEmpty()) {
                out[i] = 0;
            } else {
                try {
                    out[i] = Integer.parseInt(bit);
                } catch (NumberFormatException ex) {
                    out[i] = 0;
                }
            }
        }
        return out;
    }

    /**
     * Reads the whole body as UTF-8 with line endings turned into "\n"; a non-2xx status throws.
     */
    private static String readUtf8(String url) throws Exception {
        HttpURLConnection conn = open(url);
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("HTTP " + code);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), StandardCharsets.UTF_8));
            try {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                return sb.toString();
            } finally {
                reader.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        return open(url, 0);
    }

    /**
     * Follows redirects by hand, because the built-in following does not cross between http and
     * https. Up to five redirects are followed and a sixth throws; a redirect without Location is
     * returned as it is.
     */
    private static HttpURLConnection open(String url, int hops) throws Exception {
        if (hops > 5) throw new IllegalStateException("Demasiadas redirecciones al descargar la actualizacion.");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setRequestProperty("User-Agent", "Factux/" + currentVersion());
        conn.setRequestProperty("Accept", "*/*");
        conn.connect();
        int code = conn.getResponseCode();
        if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
            String loc = conn.getHeaderField("Location");
            conn.disconnect();
            if (loc != null) return open(loc, hops + 1);
        }
        return conn;
    }

    /**
     * Returns a 64-character lowercase hex digest.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()), BUFFER);
        try {
            byte[] buf = new byte[BUFFER];
            int n;
            while ((n = in.read(buf)) >= 0) {
                digest.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        byte[] hash = digest.digest();
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (int i = 0; i < hash.length; i++) {
            hex.append(String.format(Locale.US, "%02x", hash[i]));
        }
        return hex.toString();
    }

    /**
     * Keeps only digits, dots, underscores and hyphens, so "3.4 beta" becomes "3.4"; null gives
     * "update".
     */
    private static String sanitize(String version) {
        if (version == null) return "update";
        return version.replaceAll("[^0-9._-]", "");
    }
}
