// Stand-in for Fabric Loader's PreLaunchEntrypoint: the "preLaunch" entrypoint, run before the game is created.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
