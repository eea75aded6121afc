package com.jaldafen.offline;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "MainActivity";

    // Carpeta dentro de assets con la UI empaquetada
    private static final String ASSETS_PUBLIC_DIR = "public";
    // Carpeta dentro de /data/data/<package>/files donde queda la UI
    private static final String FILES_PUBLIC_DIR = "public";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(UpdaterPlugin.class);
        Log.i(TAG, "ONCREATE MAINACTIVITY");

        registerPlugin(com.jaldafen.updater.UpdaterITCPlugin.class);
        super.onCreate(savedInstanceState);

        File publicDir = new File(getFilesDir(), FILES_PUBLIC_DIR);

        try {
            boolean needCopy = !publicDir.exists() || !publicDir.isDirectory() || isDirEmpty(publicDir);

            if (!needCopy) {
                Log.i(TAG, "files/public ya existe y tiene contenido. No se copia assets.");
            } else {
                Log.i(TAG, "files/public no existe o está vacío. Inicializando desde assets/public ...");

                if (!publicDir.exists()) {
                    boolean created = publicDir.mkdirs();
                    Log.i(TAG, "Creando directorio files/public: " + created + " -> " + publicDir.getAbsolutePath());
                }

                copyAssetFolderToFiles(ASSETS_PUBLIC_DIR, publicDir);
                Log.i(TAG, "Copia inicial completada.");
            }

            if (publicDir.exists() && publicDir.isDirectory()) {
                Log.i(TAG, "Sirviendo WebView desde: " + publicDir.getAbsolutePath());
                bridge.setServerBasePath(publicDir.getAbsolutePath());
                // Al cambiar serverBasePath, Capacitor servirá ya el "public" actualizado.
            } else {
                Log.e(TAG, "ERROR: files/public no existe tras inicialización. Se usará assets por defecto.");
            }
        } catch (Exception e) {
            Log.e(TAG, "ERROR inicializando UI offline: " + e.getMessage(), e);
            // Si falla, Capacitor usará assets/public por defecto.
        }
    }

    private boolean isDirEmpty(File dir) {
        File[] children = dir.listFiles();
        return children == null || children.length == 0;
    }

    /**
     * Copia recursivamente una carpeta de assets a una carpeta destino en files/.
     */
    private void copyAssetFolderToFiles(String assetSubPath, File destDir) throws IOException {
        AssetManager assetManager = getAssets();
        String[] list = assetManager.list(assetSubPath);

        // Si list es null, no es carpeta; si es vacío, puede ser archivo.
        if (list == null) return;

        if (list.length == 0) {
            // Es un archivo
            copyAssetFile(assetSubPath, destDir);
            return;
        }

        // Es carpeta: recorrer hijos
        for (String name : list) {
            String childAssetPath = assetSubPath + "/" + name;

            // Determinar si el hijo es archivo o carpeta
            String[] childList = assetManager.list(childAssetPath);

            if (childList != null && childList.length > 0) {
                // Hijo es carpeta => crear y recurrir
                File newDir = new File(destDir, name);
                if (!newDir.exists()) {
                    boolean created = newDir.mkdirs();
                    Log.i(TAG, "Creando subdir: " + created + " -> " + newDir.getAbsolutePath());
                }
                copyAssetFolderToFiles(childAssetPath, newDir);
            } else {
                // Hijo es archivo (o carpeta rara sin list): intentar copiar como archivo
                copyAssetFileToDir(childAssetPath, destDir, name);
            }
        }
    }

    private void copyAssetFileToDir(String assetFilePath, File destDir, String fileName) throws IOException {
        File outFile = new File(destDir, fileName);
        copyAssetToFile(assetFilePath, outFile);
    }

    private void copyAssetFile(String assetFilePath, File destDir) throws IOException {
        // Usa el nombre final del path
        String name = assetFilePath.substring(assetFilePath.lastIndexOf('/') + 1);
        File outFile = new File(destDir, name);
        copyAssetToFile(assetFilePath, outFile);
    }

    private void copyAssetToFile(String assetFilePath, File outFile) throws IOException {
        AssetManager assetManager = getAssets();

        Log.i(TAG, "Copiando asset: " + assetFilePath + " -> " + outFile.getAbsolutePath());

        try (InputStream in = assetManager.open(assetFilePath);
             FileOutputStream out = new FileOutputStream(outFile, false)) {

            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
    }
}
