#!/bin/sh
# Makes the stand-in camera's clips with Debian's ffmpeg: test.h264 (H.264 Annex-B, testsrc
# 320x240 at 25 fps, baseline, one slice a frame) and tone.alaw (raw 8 kHz A-law, a 1 kHz sine).
set -e
dir=${1:-target/clips}
mkdir -p "$dir"
[ -s "$dir/test.h264" ] || ffmpeg -loglevel error -y -f lavfi -i testsrc=size=320x240:rate=25 -t 4 \
	-c:v libx264 -profile:v baseline -pix_fmt yuv420p -f h264 "$dir/test.h264"
[ -s "$dir/tone.alaw" ] || ffmpeg -loglevel error -y -f lavfi -i sine=frequency=1000:sample_rate=8000 -t 4 \
	-ac 1 -c:a pcm_alaw -f alaw "$dir/tone.alaw"
