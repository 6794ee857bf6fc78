// Stand-in for a Minecraft server's Bukkit API: loads a plug-in's main class from its jar, with a
// class loader of its own, as plugin.yml names it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /** The jar may also be a folder of classes; the plug-in's data folder is pluginsFolder/<name>. */
    public static JavaPlugin load(Server server, File jar, File pluginsFolder, Consumer<String> output)
            throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, JavaPluginLoader.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IOException(jar + " holds no plugin.yml");
        }
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        // A main class not extending JavaPlugin throws ClassCastException; Bukkit wraps it in
        // InvalidPluginException.
        JavaPlugin plugin = loader.loadClass(description.getMain()).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, description, loader, new File(pluginsFolder, description.getName()), output);
        return plugin;
    }
}
