package com.zalvovan.uiview.contents

/**
 * Contents opened at one of several locations (a page or placement id).
 */
abstract class LocationContents(val location: Int) : Contents()
