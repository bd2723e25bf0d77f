#!/bin/sh
# Stand-in for the CD component's cleanup.sh (the CD burning component is not part of this
# project). "cleanup.sh <id>", run with HOME set, cleans up after the CD image <id>: it removes the
# image files "<5-character prefix><id>.<3-character extension>" from the CD image folder, the
# setting CD_IMAGES of the shipped settings (relative to the project's root).
cd "$(dirname "$0")/../../.." || exit 1
dir=$(sed -n 's/^CD_IMAGES=//p' src/main/resources/mellevex.conf)
rm -f -- "$dir"/?????"$1".???
