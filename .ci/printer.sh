#!/bin/bash
# Stand-in for the printer device: CUPS with a cups-pdf queue "PDF" as the default printer.
# Every job printed to it lands as a PDF file in $OUT. Idempotent; runs as root, no systemd.
set -euo pipefail
OUT=/var/spool/cups-pdf/out
PKGS=(cups cups-bsd printer-driver-cups-pdf poppler-utils)
missing=()
for p in "${PKGS[@]}"; do
  dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q 'install ok installed' || missing+=("$p")
done
if [ ${#missing[@]} -gt 0 ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq --no-install-recommends "${missing[@]}" >/dev/null
fi
mkdir -p "$OUT" && chmod 1777 "$OUT"
# cups-pdf settings: the output folder, and a "job_N-" prefix so no job overwrites another's file
conf() { sed -i -E "s|^#?[[:space:]]*$1[[:space:]].*|$1 $2|" /etc/cups/cups-pdf.conf
  grep -qx "$1 $2" /etc/cups/cups-pdf.conf || echo "$1 $2" >> /etc/cups/cups-pdf.conf; }
conf Out "$OUT"
conf Label 1
pgrep -x cupsd >/dev/null || /usr/sbin/cupsd
for _ in $(seq 30); do lpstat -r 2>/dev/null | grep -q "is running" && break; sleep 1; done
lpadmin -p PDF -E -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_noopt.ppd
lpadmin -d PDF
