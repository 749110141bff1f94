-- The guide database of the made-up city Aldenburg (app 204), built into
-- src/main/assets/en/main.sqlite by build-main-db.sh. All points lie in the box
-- latitude 50.000..50.020, longitude 10.000..10.030 around the centre 50.010, 10.015.
-- Images and pages named here are served by the guide server stand-in (stubs/server).

PRAGMA page_size = 1024;

-- Content version: above 1 the code reads the markers' extended columns,
-- from 5 the addr_search msa_* columns, from 7 map_list.type_id.
CREATE TABLE version (sqlite INTEGER);
INSERT INTO version (sqlite) VALUES (7);

CREATE TABLE main_menu (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url, title, type, url, buttons_order INTEGER, button_id INTEGER, updated BOOL);
INSERT INTO main_menu (icon_url, title, type, url, buttons_order, button_id, updated) VALUES
 ('http://www.guides.example/guides/204/icons/sights.png',     'Sights',                       'map',             '1',  1,  1, 0),
 ('http://www.guides.example/guides/204/icons/museums.png',    'Museums',                      'map',             '2',  2,  2, 0),
 ('http://www.guides.example/guides/204/icons/cafes.png',      'Cafes and restaurants',        'map',             '3',  3,  3, 0),
 ('http://www.guides.example/guides/204/icons/search.png',     'Search',                       'search',          '',   4,  0, 0),
 ('http://www.guides.example/guides/204/icons/categories.png', 'All categories',               'categories_list', '',   5,  0, 0),
 ('http://www.guides.example/guides/204/icons/favorites.png',  'Favorites',                    'favorites',       '',   6,  0, 0),
 ('http://www.guides.example/guides/204/icons/route.png',      'Day routes',                   'route',           '',   7,  0, 0),
 ('http://www.guides.example/guides/204/icons/routing.png',    'Directions',                   'routing',         '',   8,  0, 0),
 ('http://www.guides.example/guides/204/icons/mymap.png',      'My map',                       'map_editable',    '',   9,  0, 0),
 ('http://www.guides.example/guides/204/icons/offers.png',     'Offers and coupons',           'invitation',      '',  10,  0, 0),
 ('',                                                          'More',                         'separator',       '',  11,  0, 0),
 ('http://www.guides.example/guides/204/icons/about.png',      'About Aldenburg',              'webview',         'http://www.guides.example/guides/204/en/about.html', 12, 0, 0),
 ('http://www.guides.example/guides/204/icons/premium.png',    'Premium',                      'premium_access',  '',  13,  0, 0),
 ('http://www.guides.example/guides/204/icons/settings.png',   'Settings',                     'settings',        '',  14,  0, 0),
 ('http://www.guides.example/guides/204/icons/apps.png',       'Offline maps of other cities', 'apps_relations',  '',  15,  0, 0),
 ('http://www.guides.example/guides/204/icons/apps.png',       'Guides to the region',         'easy_apps_relations', 'http://www.guides.example/guides/204/en/regions.json', 16, 0, 0);

-- Categories; type_id 4 = attractions, 3 = museums, 19 = food (the route and easy-map code pick
-- 4/3 and 4/19); map_id_first groups them under map_list_first for the easy map.
CREATE TABLE map_list (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , map_id INTEGER , map_name TEXT, map_icon TEXT, type_id INTEGER, map_id_first INTEGER);
INSERT INTO map_list (map_id, map_name, map_icon, type_id, map_id_first) VALUES
 (1, 'Sights',                'http://www.guides.example/guides/204/icons/sights.png',  4, 10),
 (2, 'Museums',               'http://www.guides.example/guides/204/icons/museums.png', 3, 10),
 (3, 'Cafes and restaurants', 'http://www.guides.example/guides/204/icons/cafes.png',  19, 11);

CREATE TABLE map_list_first (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , map_id INTEGER , map_name TEXT);
INSERT INTO map_list_first (map_id, map_name) VALUES
 (10, 'See and visit'),
 (11, 'Eat and drink');

CREATE TABLE author (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , authorId, author, authorUrl, license);
INSERT INTO author (authorId, author, authorUrl, license) VALUES
 ('1', 'Aldenburg Tourist Office',  'http://www.guides.example/guides/204/authors/tourist-office.html',  'CC BY-SA 4.0'),
 ('2', 'Aldenburg History Society', 'http://www.guides.example/guides/204/authors/history-society.html', 'CC BY 4.0');

CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, gallery, gallery_author TEXT, author TEXT, updated BOOL, tel_ext TEXT, website TEXT, email TEXT, opening_hours TEXT, descriptionAuthor TEXT, descriptionUrl TEXT, ratingPlus INTEGER, ratingMinus INTEGER);
INSERT INTO markers (icon_url, name, latitude, longitude, more_info_url, description, favorite, map_name, map_id, recommended, user_point, server_id, country, city, address, gallery, gallery_author, author, updated, tel_ext, website, email, opening_hours, descriptionAuthor, descriptionUrl, ratingPlus, ratingMinus) VALUES
 ('http://www.guides.example/guides/204/icons/sights.png', 'Old Town Hall', 50.0105, 10.0148,
  'http://api.guides.example/api.php?action=getPointInfo&appId=204&id=20401',
  'The stepped-gable town hall on the market square, built in 1531; its clock tower is open to visitors.',
  0, 'Sights', 1, 1, 0, 20401, 'Examplia', 'Aldenburg', 'Market Square 1', '', '', 'Aldenburg Tourist Office', 0,
  '+99 555 0101', 'http://townhall.aldenburg.example', 'info@townhall.aldenburg.example', 'Mon-Fri 9:00-17:00; Sat 10:00-14:00',
  '1', 'http://www.guides.example/guides/204/authors/tourist-office.html', 0, 0),
 ('http://www.guides.example/guides/204/icons/sights.png', 'Market Fountain', 50.0098, 10.0160,
  'http://api.guides.example/api.php?action=getPointInfo&appId=204&id=20402',
  'A sandstone fountain with the figure of the city founder, the meeting point of the old town.',
  0, 'Sights', 1, 0, 0, 20402, 'Examplia', 'Aldenburg', 'Market Square 4', '', '', 'Aldenburg Tourist Office', 0,
  '', '', '', '',
  '1', 'http://www.guides.example/guides/204/authors/tourist-office.html', 0, 0),
 ('http://www.guides.example/guides/204/icons/sights.png', 'Castle Hill Tower', 50.0165, 10.0062,
  'http://api.guides.example/api.php?action=getPointInfo&appId=204&id=20403',
  'The last tower of the medieval castle, with a view over the river valley.',
  0, 'Sights', 1, 1, 0, 20403, 'Examplia', 'Aldenburg', 'Castle Road 3', '', '', 'Aldenburg History Society', 0,
  '+99 555 0103', 'http://castle.aldenburg.example', '', 'Apr-Oct daily 10:00-18:00',
  '2', 'http://www.guides.example/guides/204/authors/history-society.html', 0, 0),
 ('http://www.guides.example/guides/204/icons/museums.png', 'City Museum', 50.0082, 10.0195,
  'http://api.guides.example/api.php?action=getPointInfo&appId=204&id=20404',
  'Town history from the first settlement to the railway age, in a former granary.',
  0, 'Museums', 2, 1, 0, 20404, 'Examplia', 'Aldenburg', 'Linden Street 5', '', '', 'Aldenburg History Society', 0,
  '+99 555 0104', 'http://museum.aldenburg.example', 'museum@aldenburg.example', 'Tue-Sun 10:00-17:00',
  '2', 'http://www.guides.example/guides/204/authors/history-society.html', 0, 0),
 ('http://www.guides.example/guides/204/icons/museums.png', 'Railway Museum', 50.0031, 10.0240,
  'http://api.guides.example/api.php?action=getPointInfo&appId=204&id=20405',
  'Steam locomotives and a working signal box in the old engine shed.',
  0, 'Museums', 2, 0, 0, 20405, 'Examplia', 'Aldenburg', 'Station Road 12', '', '', 'Aldenburg Tourist Office', 0,
  '+99 555 0105', 'http://railway-museum.aldenburg.example', '', 'Sat-Sun 11:00-16:00',
  '1', 'http://www.guides.example/guides/204/authors/tourist-office.html', 0, 0),
 ('http://www.guides.example/guides/204/icons/museums.png', 'Riverside Art Gallery', 50.0121, 10.0225,
  'http://api.guides.example/api.php?action=getPointInfo&appId=204&id=20406',
  'Changing exhibitions of regional painters in a house by the river.',
  0, 'Museums', 2, 0, 0, 20406, 'Examplia', 'Aldenburg', 'River Lane 8', '', '', 'Aldenburg Tourist Office', 0,
  '+99 555 0106', 'http://gallery.aldenburg.example', 'gallery@aldenburg.example', 'Wed-Sun 12:00-18:00',
  '1', 'http://www.guides.example/guides/204/authors/tourist-office.html', 0, 0),
 ('http://www.guides.example/guides/204/icons/cafes.png', 'Cafe Linden', 50.0089, 10.0178,
  'http://api.guides.example/api.php?action=getPointInfo&appId=204&id=20407',
  'Coffee and plum cake under the old lime trees.',
  0, 'Cafes and restaurants', 3, 1, 0, 20407, 'Examplia', 'Aldenburg', 'Linden Street 11', '', '', 'Aldenburg Tourist Office', 0,
  '+99 555 0107', 'http://cafe-linden.aldenburg.example', '', 'Daily 8:00-19:00',
  '1', 'http://www.guides.example/guides/204/authors/tourist-office.html', 0, 0),
 ('http://www.guides.example/guides/204/icons/cafes.png', 'River Bistro', 50.0135, 10.0210,
  'http://api.guides.example/api.php?action=getPointInfo&appId=204&id=20408',
  'Regional dishes on a terrace above the water.',
  0, 'Cafes and restaurants', 3, 0, 0, 20408, 'Examplia', 'Aldenburg', 'River Lane 2', '', '', 'Aldenburg Tourist Office', 0,
  '+99 555 0108', 'http://river-bistro.aldenburg.example', 'table@river-bistro.aldenburg.example', 'Tue-Sun 11:30-22:00',
  '1', 'http://www.guides.example/guides/204/authors/tourist-office.html', 0, 0),
 ('http://www.guides.example/guides/204/icons/cafes.png', 'Bakery at the Gate', 50.0060, 10.0105,
  'http://api.guides.example/api.php?action=getPointInfo&appId=204&id=20409',
  'Bread and pretzels baked in the old town gate since 1890.',
  0, 'Cafes and restaurants', 3, 0, 0, 20409, 'Examplia', 'Aldenburg', 'Gate Street 4', '', '', 'Aldenburg Tourist Office', 0,
  '+99 555 0109', '', '', 'Mon-Sat 6:30-13:00',
  '1', 'http://www.guides.example/guides/204/authors/tourist-office.html', 0, 0);

-- Full-text twin of the markers' names (MarkersVirtualDb's own CREATE).
CREATE VIRTUAL TABLE IF NOT EXISTS markers_virtual USING fts4 (name NOT NULL, latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, server_id INTEGER, tokenize=unicode61);
INSERT INTO markers_virtual (name, latitude, longitude, server_id)
 SELECT name, latitude, longitude, server_id FROM markers ORDER BY id;

-- Addresses. msa_search is matched with LIKE '%words' after the code lower-cases the query,
-- drops inner street-type words (street, road, lane, ...) and joins the words without spaces:
-- "Linden Street 5" is found as "linden5"; a street alone keeps its full joined name.
CREATE TABLE addr_search (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, msa_address TEXT, msa_search TEXT);
INSERT INTO addr_search (latitude, longitude, msa_address, msa_search) VALUES
 (50.0103, 10.0152, 'Market Square',    'marketsquare'),
 (50.0105, 10.0148, 'Market Square 1',  'marketsquare1'),
 (50.0098, 10.0160, 'Market Square 4',  'marketsquare4'),
 (50.0150, 10.0080, 'Castle Road',      'castleroad'),
 (50.0165, 10.0062, 'Castle Road 3',    'castle3'),
 (50.0086, 10.0186, 'Linden Street',    'lindenstreet'),
 (50.0082, 10.0195, 'Linden Street 5',  'linden5'),
 (50.0089, 10.0178, 'Linden Street 11', 'linden11'),
 (50.0045, 10.0220, 'Station Road',     'stationroad'),
 (50.0031, 10.0240, 'Station Road 12',  'station12'),
 (50.0128, 10.0218, 'River Lane',       'riverlane'),
 (50.0135, 10.0210, 'River Lane 2',     'river2'),
 (50.0121, 10.0225, 'River Lane 8',     'river8'),
 (50.0065, 10.0110, 'Gate Street',      'gatestreet'),
 (50.0060, 10.0105, 'Gate Street 4',    'gate4'),
 (50.0112, 10.0120, 'Mill Alley 7',     'mill7');

-- Full-text twin: the same rows, msa_search as lower-case words for MATCH 'word* word*'.
CREATE VIRTUAL TABLE addr_search_virtual USING fts4 (latitude, longitude, msa_address, msa_search, tokenize=unicode61);
INSERT INTO addr_search_virtual (latitude, longitude, msa_address, msa_search)
 SELECT latitude, longitude, msa_address, lower(msa_address) FROM addr_search ORDER BY id;
