#!/bin/bash
# Stand-in for the serial temperature/humidity sensor polled by SerialTermHum (19200 8N1):
# a pseudo-terminal linked at DEV answers each "ATCD" line with "ATCD <t>,<h>".
# usage: bash stubs/sensor/sensor.sh [DEV] [TEMP] [HUM]   (defaults /dev/ttyUSB7 23.5 41.0)
if [ "$1" = --respond ]; then
	while IFS= read -r line; do
		[ "${line%$'\r'}" = ATCD ] && printf 'ATCD %s,%s\r\n' "$2" "$3"
	done
	exit
fi
exec socat pty,raw,echo=0,link="${1:-/dev/ttyUSB7}",mode=666 EXEC:"bash $0 --respond ${2:-23.5} ${3:-41.0}"
