/*
 * Names the image-migration stages carried by MigrationProgress, ending with COMPLETE.
 */
package com.valrera.looklog.ui.components

enum class MigrationStep {
    IMAGE_MIGRATION,
    THUMBNAIL_GENERATION,
    COMPLETE
}
