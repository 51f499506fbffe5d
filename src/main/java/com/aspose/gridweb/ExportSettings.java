package com.aspose.gridweb;

// Common base of the save settings.
class ExportSettings {
}
