#!/usr/bin/env python3
# Writes src/main/assets/makeup/youcammakeup.sqlite, the built-in template database that
# DatabaseOpenHelper copies into the databases folder and attaches as 'BuiltIn'.
# Its tables are the template contract's (stubs/com/pf/ymk/template/Contract.java, the same SQL the
# live file is created with); its rows are the built-in templates. Run once from the worktree:
#   python3 build/builtin-db.py
import json
import os
import re
import sqlite3

B = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
CONTRACT = os.path.join(B, "stubs/com/pf/ymk/template/Contract.java")
OUT = os.path.join(B, "src/main/assets/makeup/youcammakeup.sqlite")
# The version the built-in helper opens the file with (DatabaseOpenHelper), so it runs no onCreate/onUpgrade on it.
VERSION = 65560

# The built-in double-eyelid patterns: GUID and name.
DOUBLE_EYELID = [("double_eyelid_natural", "Natural"),
                 ("double_eyelid_parallel", "Parallel"),
                 ("double_eyelid_crescent", "Crescent")]

# The built-in eye-shadow palette (the Perfect style brand lists DEFAULT palettes by colour count, three by
# default): GUID, name and its colours (RGB, intensity), with the pattern that takes all three colours ("0,1,2").
EYE_SHADOW_PALETTE = ("eye_shadow_rose_plum", "Rose Plum",
                      [(0xC4607A, 50), (0x7E3F8F, 50), (0xE8B07C, 50)])
EYE_SHADOW_PATTERN = ("eye_shadow_three_tone", "Three tone", "0,1,2")


def contract_statements():
    """The CREATE statements of Contract.DatabaseTable, each joined from its "..." + "..." literals."""
    text = open(CONTRACT, encoding="utf-8").read()
    text = text[text.index("public enum DatabaseTable"):]
    statements, end = [], 0
    for m in re.finditer(r'"((?:[^"\\]|\\.)*)"', text):
        if statements and re.fullmatch(r"\s*\+\s*", text[end:m.start()]):
            statements[-1] += m.group(1)
        else:
            statements.append(m.group(1))
        end = m.end()
    return [s for s in statements if s.startswith("CREATE ")]


def builtin_pattern(db, guid, feature, name, eyebrow_mode="NONE"):
    """One built-in pattern (PatternInfo, Source DEFAULT, no SKU)."""
    db.execute("INSERT INTO PatternInfo (GUID, FeatureType, Source, SkuGUID, ItemGUID, Name, EyebrowMode, Eyebrow3dMode)"
               " VALUES (?, ?, 'DEFAULT', '', '', ?, ?, 'NONE')", (guid, feature, name, eyebrow_mode))


# The built-in one-colour palettes (the Perfect style brand lists DEFAULT palettes of one colour: lipstick, foundation,
# blush, contour and highlight, eyebrows, eyeliner, lashes, eye colour and hair colour, whose panel lists its two-colour ones only when
# there are any): feature, GUID, name, colour (RGB) and intensity.
ONE_COLOUR_PALETTES = [("LIP_STICK", "lipstick_classic_red", "Classic Red", 0xB3122E, 60),
                       ("FACE_CONTOUR", "face_contour_bronze", "Bronze", 0x8C5A3C, 60),
                       ("FACE_CONTOUR", "face_highlight_champagne", "Champagne", 0xF3DCC0, 60),
                       ("SKIN_TONER", "foundation_natural", "Natural", 0xE9C9B0, 60),
                       ("BLUSH", "blush_coral", "Coral", 0xE8897A, 60),
                       ("EYE_BROW", "eye_brow_brown", "Brown", 0x5B4032, 60),
                       ("EYE_LINES", "eye_liner_black", "Black", 0x1A1A1A, 60),
                       ("EYE_LASHES", "eye_lash_black", "Black", 0x141414, 60),
                       ("EYE_CONTACT", "eye_contact_blue", "Blue", 0x4A78A8, 60),
                       ("HAIR_DYE", "hair_dye_auburn", "Auburn", 0x8B3A2A, 60)]
# The pattern each blush, brow, eyeliner, lashes and eye colour palette comes with: GUID, name, eyebrow mode and the link's texture mode.
# The brow's is the general shape the brow panel takes by default (Eyebrow_general), in original mode and 2D (no 3D
# mode, so it needs no mask), linked for all texture modes, as the one-palette brow unit reads its palette's patterns.
ONE_COLOUR_PATTERNS = {"blush_coral": ("blush_round", "Round", "NONE", None),
                       "eye_brow_brown": ("Eyebrow_general", "Original", "ORIGINAL", "ALL"),
                       "eye_liner_black": ("eye_liner_classic", "Classic", "NONE", None),
                       "eye_lash_black": ("eye_lash_natural", "Natural", "NONE", None),
                       "eye_contact_blue": ("eye_contact_natural", "Natural", "NONE", None)}


def builtin_one_colour(db):
    for feature, guid, name, rgb, intensity in ONE_COLOUR_PALETTES:
        db.execute("INSERT INTO PaletteInfo (GUID, FeatureType, Source, ColorCount, SkuGUID, ItemGUID, Name, ColorNumber)"
                   " VALUES (?, ?, 'DEFAULT', 1, '', '', ?, ?)", (guid, feature, name, name))
        db.execute("INSERT INTO PaletteColor (PaletteGUID, ColorGUID, Name, ColorIndex, Color, Intensity, Source)"
                   " VALUES (?, ?, '', 0, ?, ?, 'DEFAULT')", (guid, guid + "_0", (0xFF000000 | rgb) - (1 << 32), intensity))
        if guid in ONE_COLOUR_PATTERNS:
            pattern, pattern_name, mode, texture_mode = ONE_COLOUR_PATTERNS[guid]
            builtin_pattern(db, pattern, feature, pattern_name, mode)
            db.execute("INSERT INTO PatternPalette (PatternGUID, PaletteGUID, Source, SourceName, Position, TextureMode)"
                       " VALUES (?, ?, 'DEFAULT', '', 0, ?)", (pattern, guid, texture_mode))


# The own brand's lipstick texture tab lists the DEFAULT lipstick patterns, each a lipstick type (GUID = type id,
# Name = its string), in the order the unit's default pick reads: the one at GLOSS's ordinal (1) is the default.
LIPSTICK_PATTERNS = [("holographic", "lip_texture_holographic"), ("gloss", "lip_texture_gloss")]
# The pattern of each built-in contour and highlight palette, whose mask says where it sits; the link's position is
# that mask's (PatternPosition: HIGHLIGHT 1, CONTOUR 2), as the panels list them by. Palette GUID, pattern GUID, name,
# mask position.
FACE_CONTOUR_PATTERNS = [("face_contour_bronze", "face_contour_bronze_pattern", "Bronze", "CONTOUR"),
                         ("face_highlight_champagne", "face_highlight_champagne_pattern", "Champagne", "HIGHLIGHT")]


def builtin_lipstick_contour(db):
    for pattern_guid, pattern_name in LIPSTICK_PATTERNS:
        builtin_pattern(db, pattern_guid, "LIP_STICK", pattern_name)
    for guid, pattern_guid, name, position in FACE_CONTOUR_PATTERNS:
        builtin_pattern(db, pattern_guid, "FACE_CONTOUR", name)
        db.execute("INSERT INTO PatternPalette (PatternGUID, PaletteGUID, Source, SourceName, Position)"
                   " VALUES (?, ?, 'DEFAULT', '0', ?)", (pattern_guid, guid, {"HIGHLIGHT": 1, "CONTOUR": 2}[position]))
        db.execute("INSERT INTO PatternMask (PatternGUID, MaskIndex, Info) VALUES (?, 0, ?)",
                   (pattern_guid, json.dumps({"position": position})))


# The built-in accessories (the Perfect style brand lists only the patterns that are built-in units of
# assets/makeup/units.json): one pattern each, GUID, feature and name.
ACCESSORIES = [("eye_wear_classic", "EYE_WEAR", "Classic"),
               ("hair_band_classic", "HAIR_BAND", "Classic"),
               ("necklace_classic", "NECKLACE", "Classic"),
               ("earrings_classic", "EARRINGS", "Classic"),
               ("hat_classic", "HAT", "Classic")]


def builtin_accessories(db):
    for guid, feature, name in ACCESSORIES:
        builtin_pattern(db, guid, feature, name)


def main():
    if os.path.exists(OUT):
        os.remove(OUT)
    db = sqlite3.connect(OUT)
    for statement in contract_statements():
        db.execute(statement)
    for guid, name in DOUBLE_EYELID:
        db.execute("INSERT INTO PatternInfo (GUID, FeatureType, Source, SkuGUID, ItemGUID, Name, EyebrowMode, Eyebrow3dMode)"
                   " VALUES (?, 'DOUBLE_EYELID', 'DEFAULT', '', '', ?, 'NONE', 'NONE')", (guid, name))
    guid, name, colors = EYE_SHADOW_PALETTE
    db.execute("INSERT INTO PaletteInfo (GUID, FeatureType, Source, ColorCount, SkuGUID, ItemGUID, Name, ColorNumber)"
               " VALUES (?, 'EYE_SHADOW', 'DEFAULT', ?, '', '', ?, ?)", (guid, len(colors), name, name))
    for i, (rgb, intensity) in enumerate(colors):
        # Colour as the app stores it: an opaque ARGB value in a signed 32-bit int.
        db.execute("INSERT INTO PaletteColor (PaletteGUID, ColorGUID, Name, ColorIndex, Color, Intensity, Source)"
                   " VALUES (?, ?, '', ?, ?, ?, 'DEFAULT')", (guid, "%s_%d" % (guid, i), i, (0xFF000000 | rgb) - (1 << 32), intensity))
    pattern, pattern_name, variant = EYE_SHADOW_PATTERN
    db.execute("INSERT INTO PatternInfo (GUID, FeatureType, Source, SkuGUID, ItemGUID, Name, EyebrowMode, Eyebrow3dMode)"
               " VALUES (?, 'EYE_SHADOW', 'DEFAULT', '', '', ?, 'NONE', 'NONE')", (pattern, pattern_name))
    db.execute("INSERT INTO PatternPalette (PatternGUID, PaletteGUID, Source, SourceName, Position)"
               " VALUES (?, ?, 'DEFAULT', ?, 0)", (pattern, guid, variant))
    builtin_one_colour(db)
    builtin_accessories(db)
    builtin_lipstick_contour(db)
    db.execute("PRAGMA user_version = %d" % VERSION)
    db.commit()
    db.execute("VACUUM")
    db.close()


if __name__ == "__main__":
    main()
