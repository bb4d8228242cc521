/*
 * Collects log files from the Parametros.rutalog directory and packs them into a zip archive in
 * that same directory. listarArchivos chooses the files, and packZip streams each source through
 * zipDir and zipFile, which name entries with buildPath. If the zip already exists, packZip
 * renames it to a .tmp file, writes the new sources first, copies across the old entries that no
 * source replaces, then deletes the .tmp file.
 */
package solridor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Packager {

    /**
     * Static 4 MB buffer used only by copy, so every call shares the same array.
     */
    private static final byte[] mBuffer = new byte[1024 * 1024 * 4];
    
    /**
     * Returns plain files directly inside rutalog whose name has no whitespace, ends with a dot
     * and tipo in any case, contains Parametros.sistema and is not listed in exclusiones. tipo
     * sits inside a regex group, so log|txt accepts either extension; with tipo log, server.LOG
     * passes while my file.log fails on the space.
     */
    public static List<File> listarArchivos(String tipo, List<String> exclusiones) {
        File raiz =  new File(Parametros.rutalog);
        raiz.mkdir();
        List<File> lista = new ArrayList<>();
        File[] listaArchivos = raiz.listFiles((File dir, String name) -> name.matches("([^\\s]+(\\.(?i)("+tipo+"))$)") && !exclusiones.contains(name) && name.contains(Parametros.sistema));
        for (File listaArchivo : listaArchivos) {
            if (!listaArchivo.isDirectory()) {
                lista.add(listaArchivo);
            }
        }
        return lista;
    }
    
    private static void copy(InputStream in, OutputStream out) throws IOException {
        while (true) {
            int count = in.read(mBuffer);
            if (count == -1) {
                break;
            }
            out.write(mBuffer, 0, count);
        }
    }
    
    /**
     * Each file source becomes a top-level entry under its own name, and each directory is added
     * recursively. ZipOutputStream throws on a repeated entry name, so two sources that share a
     * name fail the call.
     */
    public static void packZip(String zip, List<File> sources) throws IOException {
        boolean append = false;
        List<String> archivos = new ArrayList<>();
        System.out.println("Comprimiendo " + zip);
        // The path is built by plain concatenation, so rutalog must end with a separator for the
        // zip to be created inside that directory.
        File output = new File(Parametros.rutalog + zip);
        append = output.exists();
        if (append) {
            // se renombra el zip existente para luego moverle los archivos a este
            File tmpFile = new File(Parametros.rutalog  + zip + ".tmp");
            output.renameTo(tmpFile);
            output = new File(Parametros.rutalog + zip);
        }
        ZipOutputStream mZip = new ZipOutputStream(new FileOutputStream(output));
        mZip.setLevel(Deflater.DEFAULT_COMPRESSION);
        for (File source : sources) {
            archivos.add(source.getName());
            if (source.isDirectory()) {
                zipDir(mZip, "", source);
            } else {
                zipFile(mZip, "", source);
            }
        }
        if (append) { // si ya habia un archivo zip se moveran los archivos al zip final
            ZipFile origen = new ZipFile(Parametros.rutalog + zip + ".tmp");
            Enumeration<? extends ZipEntry> entries = origen.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                System.out.println("copia: "+e.getName());
                boolean incluir = true;
                for (String archivo : archivos) {
                    if (e.getName().matches(archivo)) {
                        incluir = false;
                    }
                }
                if (incluir) {
                    // The copied entry still carries its old compressed size, which
                    // ZipOutputStream would check against the size it produces when deflating
                    // again; -1 marks the size as unknown so it is recomputed.
                    e.setCompressedSize(-1);
                    mZip.putNextEntry(e);
                    if (!e.isDirectory()) {
                        copy(origen.getInputStream(e), mZip);
                    }
                    mZip.closeEntry();
                }
            }
            origen.close();
            new File(Parametros.rutalog + zip + ".tmp").delete();
        }
        mZip.flush();
        mZip.close();
       System.out.println("Terminando");
    }
    
    /**
     * Joins a prefix and a name with '/', the zip separator; a null or empty prefix gives the bare
     * name. zipDir with prefix "" and folder logs names a.txt as logs/a.txt, and a subfolder old
     * gives logs/old/b.txt.
     */
    private static String buildPath(String path, String file) {
        if (path == null || path.isEmpty()) {
            return file;
        }
        return path + "/" + file;
    }
    
    /**
     * Only files get entries, so an empty folder adds nothing to the archive; an unreadable folder
     * is reported and skipped instead of failing the whole archive.
     */
    private static void zipDir(ZipOutputStream zos, String path, File dir) throws IOException {
        if (!dir.canRead()) {
            System.out.println("No se puede leer "+dir.getCanonicalPath() + " (posiblemente sea por permisos)");
            return;
        }
        File[] files = dir.listFiles();
        path = buildPath(path, dir.getName());
        System.out.println("Agregando directorio " + path);
        for (File source : files) {
            if (source.isDirectory()) {
                zipDir(zos, path, source);
            } else {
                zipFile(zos, path, source);
            }
        }
        System.out.println("Abandonando directorio " + path);
    }
    
    private static void zipFile(ZipOutputStream zos, String path, File file) throws IOException {
        if (!file.canRead()) {
            System.out.println("No se puede leer "+file.getCanonicalPath() + " (posiblemente sea por permisos)");
            return;
        }
        System.out.println("Comprimiendo: " + file.getName());
        zos.putNextEntry(new ZipEntry(buildPath(path, file.getName())));
        FileInputStream fis = new FileInputStream(file);
        byte[] buffer = new byte[4092];
        int byteCount = 0;
        while ((byteCount = fis.read(buffer)) != -1)
        {
            zos.write(buffer, 0, byteCount);
            System.out.print('.');
            System.out.flush();
        }
        System.out.println();
        fis.close();
        zos.closeEntry();
    }

}
