package au.melnerix.tv
