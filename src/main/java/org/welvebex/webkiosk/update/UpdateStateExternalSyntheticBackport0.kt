package org.welvebex.webkiosk.update
