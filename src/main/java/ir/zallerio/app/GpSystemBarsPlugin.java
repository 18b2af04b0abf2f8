package ir.zallerio.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** System bars plugin; MainActivity registers it and the bridge loads it. No caller names a method of it. */
@CapacitorPlugin(name = "GpSystemBars")
public class GpSystemBarsPlugin extends Plugin {}
