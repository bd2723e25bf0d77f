#!/bin/bash
# Stand-in for the product's query script find.sh ($QR_HOME), which mellevex.imtables.QRResult runs:
#   find.sh -h <node> -f <dump file> -l <limit>
# It asks the DICOM node <node> for the studies that the dump's keys "(gggg,eeee) [VR] [value]"
# match, through dcmtk's findscu (study root), and prints each answer as a line "RESPONSE: <n>"
# followed by its "(GGGG,EEEE) VR [value]" lines; when more than <limit> studies answer (0: no
# limit), it prints "CANCELLED" instead of the rest. The node's AE title, host and port are those
# of its line "<node> <AE title> <host> <port>" in nodes.cfg beside this script.
# A study-level query matches on the keys of the study and the patient only, so the other keys
# (such as the modality) are asked for without their value; QRResult's own filter narrows on them.
PATH=${PATH:-/usr/bin:/bin}
STUDYKEYS=" 0008,0020 0008,0030 0008,0050 0008,0052 0008,0090 0008,1030 0008,1060 0010,0010 0010,0020 0010,0030 0010,0040 0020,000D 0020,0010 "
limit=0
while getopts h:f:l: opt; do
  case $opt in
    h) node=$OPTARG ;;
    f) dump=$OPTARG ;;
    l) limit=$OPTARG ;;
    *) exit 1 ;;
  esac
done
read -r name aet host port < <(awk -v n="$node" '$1 == n' "$(dirname "$0")/nodes.cfg")
if [ -z "$port" ]; then
  echo "find.sh: no node $node in nodes.cfg" >&2
  exit 1
fi
keys=()
while IFS=$'\t' read -r tag value; do
  tag=${tag^^}
  [[ $STUDYKEYS == *" $tag "* ]] || value=
  keys+=(-k "$tag=$value")
done < <(sed -n 's/^(\([0-9A-Fa-f]\{4\},[0-9A-Fa-f]\{4\}\))[^[]*\[\(.*\)\] *$/\1\t\2/p' "$dump")
cancel=()
[ "$limit" -gt 0 ] && cancel=(--cancel "$limit")
findscu -S -aec "$aet" "${cancel[@]}" "${keys[@]}" "$host" "$port" 2>&1 | awk -v limit="$limit" '
  /Find Response: .*\(Pending\)/ { n++; if (limit > 0 && n > limit) { if (!cancelled) print "CANCELLED"; cancelled = 1 } else print "RESPONSE: " n; next }
  /^I: \(/ { if (!cancelled) { line = substr($0, 4); sub(/ +# +[0-9]+, *[0-9]+ .*$/, "", line); print toupper(substr(line, 1, 11)) substr(line, 12) }; next }
  /^[EF]: / { print > "/dev/stderr" }'
