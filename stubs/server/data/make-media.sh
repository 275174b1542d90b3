#!/bin/sh
# Makes the small media files in media/ (run once by hand; needs ffmpeg and python3).
set -e
cd "$(dirname "$0")/media"
f="ffmpeg -loglevel error -y -f lavfi"
$f -i color=c=0x1E88E5:s=64x64 -frames:v 1 logo.png
$f -i color=c=0x43A047:s=64x48 -frames:v 1 section-s1.png
$f -i testsrc=s=64x48 -frames:v 1 doc1.png
$f -i testsrc=s=32x24:r=2:d=1 doc2.gif
for v in "opening 0x3949AB 10" "closing 0x8E24AA 10" "scenario 0xF4511E 1"; do
    set -- $v
    $f -i color=c=$2:s=64x48:r=10:d=$3 -c:v libx264 -pix_fmt yuv420p -profile:v baseline -movflags +faststart $1.mp4
done
python3 - <<'PY'
pages = [b"Candidate handbook", b"Chapter two: leave"]
objs = [b"<</Type/Catalog/Pages 2 0 R>>", b"<</Type/Pages/Kids[3 0 R 5 0 R]/Count 2>>"]
for i, text in enumerate(pages):
    text = b"BT /F1 18 Tf 30 100 Td (%s) Tj ET" % text
    objs += [b"<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 200]/Contents %d 0 R/Resources<</Font<</F1 7 0 R>>>>>>" % (4 + 2 * i),
             b"<</Length %d>>stream\n" % len(text) + text + b"\nendstream"]
objs.append(b"<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>")
out, offs = b"%PDF-1.4\n", []
for i, o in enumerate(objs):
    offs.append(len(out))
    out += b"%d 0 obj\n" % (i + 1) + o + b"\nendobj\n"
xref = len(out)
out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1) + b"".join(b"%010d 00000 n \n" % o for o in offs)
out += b"trailer\n<</Size %d/Root 1 0 R>>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)
open("doc3.pdf", "wb").write(out)
PY
