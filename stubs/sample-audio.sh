#!/bin/sh
# Writes the sample data's audio files: placeholders of a second and a half of silent MP3 frames
# (MPEG-1 Layer III, 32 kbit/s, 32 kHz, mono) behind an ID3 title, one per name below; the live
# stream's file is looped by RemoteHost. The build runs it, so the files are not kept in git.
cd "$(dirname "$0")/.." || exit 1

octal() { printf "\\$(printf %o "$1")"; }

mp3() { # $1 = path, $2 = title (the file name without its ending when not given)
    title=${2:-$(basename "$1" .mp3)}
    mkdir -p "$(dirname "$1")"
    {
        printf 'ID3\003\000\000\000\000\000'; octal $((11 + ${#title}))
        printf 'TIT2\000\000\000'; octal $((1 + ${#title})); printf '\000\000\000%s' "$title"
        i=0
        while [ $i -lt 41 ]; do
            printf '\377\373\030\304'; head -c 140 /dev/zero
            i=$((i + 1))
        done
    } > "$1"
}

for f in src/main/assets/Audio46099/genesis_1.mp3 src/main/assets/Audio46099/genesis_2.mp3 \
        src/main/assets/Audio48627/psalm_1.mp3 stubs/host/audio/proverbs_3.mp3 \
        stubs/host/audio/psalm_23.mp3 stubs/host/podcast/episode_1.mp3 \
        stubs/host/podcast/episode_2.mp3 stubs/host/sermons/sermon_1.mp3 \
        stubs/host/sermons/sermon_2.mp3; do
    mp3 "$f"
done
mp3 stubs/host/stream Live
